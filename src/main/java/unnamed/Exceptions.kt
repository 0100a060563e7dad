package unnamed

import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

private val cacheLock = ReentrantReadWriteLock()
private val exceptionCtors = WeakHashMap<Class<out Throwable>, (Throwable) -> Throwable?>()

/**
 * Copies [exception] through one of its public constructors, trying the ones with the most
 * parameters first, and caches the chosen factory per exception class.
 * Returns `null` when no constructor fits or the copy fails.
 */
@Suppress("UNCHECKED_CAST")
fun <E : Throwable> tryCopyException(exception: E): E? {
    // Lookups share the read lock. A cached factory, including the null one, skips the reflection
    // below.
    val cached = cacheLock.read { exceptionCtors[exception.javaClass] }
    if (cached != null) return cached(exception) as E?
    var factory: ((Throwable) -> E?)? = null
    // The constructor with the most parameters is tried first. The first one matching (String,
    // Throwable), (Throwable) or () wins.
    val ctors = exception.javaClass.constructors.sortedByDescending { it.parameterTypes.size }
    for (ctor in ctors) {
        val parameters = ctor.parameterTypes
        if (parameters.size == 2 && parameters[0] == String::class.java && parameters[1] == Throwable::class.java) {
            factory = { e -> runCatching { ctor.newInstance(e.message, e) as E }.getOrNull() }
            break
        } else if (parameters.size == 1 && parameters[0] == Throwable::class.java) {
            factory = { e -> runCatching { ctor.newInstance(e) as E }.getOrNull() }
            break
        } else if (parameters.isEmpty()) {
            // A no-arg copy gets the original attached as its cause.
            factory = { e -> runCatching { ctor.newInstance() as E }.getOrNull()?.apply { initCause(e) } }
            break
        }
    }
    // Classes with no usable constructor cache NullExceptionFactory so the search is not repeated.
    // Two threads may both compute a factory, and the later write wins.
    cacheLock.write {
        exceptionCtors[exception.javaClass] = factory ?: NullExceptionFactory
    }
    return factory?.invoke(exception)
}
