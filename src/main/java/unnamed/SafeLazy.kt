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
    @Volatile private var b: Any? = UNINITIALIZED_VALUE

    companion object {
        private val updater =
            AtomicReferenceFieldUpdater.newUpdater(SafeLazy::class.java, Any::class.java, "b")
    }

    private fun writeReplace(): Any = InitializedLazyImpl(value)

    override fun isInitialized() = b !== UNINITIALIZED_VALUE

    override val value: T
        get() {
            val _v1 = b
            if (_v1 !== UNINITIALIZED_VALUE) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            val initializerValue = initializer
            if (initializerValue != null) {
                val newValue = initializerValue()
                // A thread that loses the race discards its own result and returns the winner's
                // value from b.
                if (updater.compareAndSet(this, UNINITIALIZED_VALUE, newValue)) {
                    // Clearing the initializer releases what it captured. Threads that then see
                    // null read b, which is already set.
                    initializer = null
                    return newValue
                }
            }
            @Suppress("UNCHECKED_CAST")
            return b as T
        }

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
