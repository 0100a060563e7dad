package unnamed

/**
 * A coroutine context element that is identified by its companion [Key].
 */
public interface ContextElement : CoroutineContext.Element {
    /**
     * Lookup compares keys by identity against this companion object.
     */
    companion object Key : CoroutineContext.Key<ContextElement>

    /** @suppress */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        if (key === Key) @Suppress("UNCHECKED_CAST") (this as E) else null

    /** @suppress */
    override fun withoutKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (key === Key) EmptyCoroutineContext else this
}
