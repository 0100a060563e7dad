/*
 * Event loop bound to the thread it is given.
 */
package unnamed

internal class ThreadEventLoop(thread: Thread) : EventLoopBase() {
    override val thread = thread
}
