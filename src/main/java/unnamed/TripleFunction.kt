/*
 * Three-argument untyped function, invoked through apply, returning any value.
 */
package unnamed

interface TripleFunction {
    fun apply(first: Any?, second: Any?, third: Any?): Any?
}
