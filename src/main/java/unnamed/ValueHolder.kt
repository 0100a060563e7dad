/*
 * A read-only source of a single value, covariant in T.
 */
package unnamed

interface ValueHolder<out T> {
    fun getValue(): T
}
