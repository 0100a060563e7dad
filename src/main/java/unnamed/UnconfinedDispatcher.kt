/*
 * Dispatcher that reports no dispatch is needed and throws UnsupportedOperationException if
 * dispatch is still called.
 */
package unnamed

internal object UnconfinedDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) =
        throw UnsupportedOperationException()

    override fun isDispatchNeeded(context: CoroutineContext): Boolean = false

    override fun toString() = "Unconfined"
}
