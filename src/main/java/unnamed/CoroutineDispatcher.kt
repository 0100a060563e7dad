/*
 * Base for dispatchers placed in a coroutine context under the ContinuationInterceptor key.
 * Subclasses implement dispatch to run a block, and isDispatchNeeded defaults to true.
 */
package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

abstract class CoroutineDispatcher : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {

    /**
     * Both lookups use ContinuationInterceptor's versions instead of the plain element defaults.
     */
    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
            super<ContinuationInterceptor>.get(key)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
            super<ContinuationInterceptor>.minusKey(key)

    public open fun isDispatchNeeded(context: CoroutineContext): Boolean = true

    public abstract fun dispatch(context: CoroutineContext, block: Runnable)
    override fun toString(): String = "${DebugStrings.classSimpleName(this)}@${DebugStrings.hexAddress(this)}"
}
