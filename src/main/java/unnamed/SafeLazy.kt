package unnamed

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Several threads may run the initializer at once. The first value stored by compareAndSet wins,
 * and every caller returns that value.
 */
class SafeLazy<out T>(initializer: () -> T) : Lazy<T>, Serializable {
    @Volatile private var initializer: (() -> T)? = initializer

    // Accessed by name through the field updater below.
    @Volatile private var _value: Any? = UNINITIALIZED_VALUE

    companion object {
        private val updater =
            AtomicReferenceFieldUpdater.newUpdater(SafeLazy::class.java, Any::class.java, "_value")
    }

    private fun writeReplace(): Any = InitializedLazyImpl(value)

    override fun isInitialized() = _value !== UNINITIALIZED_VALUE

    override val value: T
        get() {
            val _v1 = _value
            if (_v1 !== UNINITIALIZED_VALUE) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            val initializerValue = initializer
            if (initializerValue != null) {
                val newValue = initializerValue()
                // A thread that loses the race discards its own result and returns the winner's
                // value from _value.
                if (updater.compareAndSet(this, UNINITIALIZED_VALUE, newValue)) {
                    // Clearing the initializer releases what it captured. Threads that then see
                    // null read _value, which is already set.
                    initializer = null
                    return newValue
                }
            }
            @Suppress("UNCHECKED_CAST")
            return _value as T
        }

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
