/*
 * Releasable handle that reports whether it handles a given throwable.
 */
package unnamed

public interface ThrowableHandler: ReleasableHandle {
    public fun handles(e: Throwable?): Boolean
}
