/*
 * Four-argument untyped operator, callable with plain function-call syntax.
 */
package unnamed

/**
 * 算子带有四个参数
 */
interface QuadFunction {
    operator fun invoke(first: Any?, second: Any?, third: Any?, fourth: Any?): Any?
}
