/*
 * Provides one shared transformer that subscribes and unsubscribes on the io scheduler and
 * delivers on Android's main thread. getTransformer casts the single Any-typed object to any
 * element type, which works because its operators never touch the items.
 */
package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SchedulersTransformer {
    private object IoMainTransformer : ObservableTransformer<Any, Any> {
        override fun apply(upstream: Observable<Any>): Observable<Any> {
            return upstream.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getTransformer(): ObservableTransformer<T, T> {
        return IoMainTransformer as ObservableTransformer<T, T>
    }

    /**
     * The same transformer for the repositories' Observable<String> calls.
     */
    val transformer: ObservableTransformer<String, String>
        /**
         * JvmName avoids a JVM signature clash with getTransformer().
         */
        @JvmName("getStringTransformer") get() = getTransformer()

    companion object {
        val instance = SchedulersTransformer()
    }
}
