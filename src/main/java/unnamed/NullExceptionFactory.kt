/*
 * Cached for exception classes without a usable constructor; every call returns null.
 */
package unnamed

object NullExceptionFactory : (Throwable) -> Throwable? {
    override operator fun invoke(it: Throwable) = null
}
