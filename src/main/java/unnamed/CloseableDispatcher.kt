/*
 * Coroutine dispatcher that can also be shut down through Closeable.
 */
package unnamed

import java.io.Closeable

internal abstract class CloseableDispatcher : CoroutineDispatcher(), Closeable
