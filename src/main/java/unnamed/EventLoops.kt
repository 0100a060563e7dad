/*
 * Creates a thread event loop for the caller's thread and defines two marker symbols.
 */
package unnamed

internal fun createEventLoop(): EventLoop = ThreadEventLoop(Thread.currentThread())

internal val REMOVED_TASK = Symbol("REMOVED_TASK")
internal val CLOSED_EMPTY = Symbol("CLOSED_EMPTY")
