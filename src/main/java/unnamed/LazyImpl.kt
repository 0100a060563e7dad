/*
 * Computes its value on the first read of value and caches it for every later read. No locking
 * guards that first read. It serializes as an initialized holder, which forces the computation.
 */
package unnamed

import java.io.Serializable

internal class LazyImpl<out T>(initializer: Producer<T>) : Lazy<T>, Serializable {
    private var initializer: Producer<T>? = initializer
    private var _value: Any? = UNINITIALIZED_VALUE

    override val value: T
        get() {
            if (_value === UNINITIALIZED_VALUE) {
                _value = initializer!!()
                // Clearing the initializer lets whatever it captured be freed once the value is
                // cached.
                initializer = null
            }
            @Suppress("UNCHECKED_CAST")
            return _value as T
        }

    override fun isInitialized(): Boolean = _value !== UNINITIALIZED_VALUE

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    private fun writeReplace(): Any = InitializedLazyImpl(value)
}
