package unnamed

class SchedulersTransformer {
    /**
     * Subscribes and unsubscribes on the same scheduler and delivers results on the Android main
     * thread.
     */
    private object IoMainTransformer : ObservableTransformer<Any, Any> {
        override fun apply(upstream: Observable<Any>): Observable<Any> {
            return upstream.subscribeOn(Schedulers.b())
                .unsubscribeOn(Schedulers.b())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * The cast only changes type parameters. The same stateless object serves every T.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getTransformer(): ObservableTransformer<T, T> {
        return IoMainTransformer as ObservableTransformer<T, T>
    }

    companion object {
        val instance = SchedulersTransformer()
    }
}
