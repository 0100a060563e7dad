/*
 * A value supplier called with invoke syntax, covariant in T.
 */
package unnamed

interface Producer<out T> {
    operator fun invoke(): T
}
