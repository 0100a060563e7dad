/*
 * Sends address requests to ApiService the same way as the other repositories: one service from
 * ApiClient, one endpoint call, SchedulersTransformer, and a fresh ResultObserver per call. Each
 * method returns that observer's resultLiveData right away, so callers watch it for the reply. Any
 * disposable the observer holds goes into disposables, which the owner disposes to stop
 * subscriptions still running.
 */
package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

class OrderRepository {

    /**
     * Holds each call's subscription so the owner can dispose of them together.
     */
    val disposables = CompositeDisposable()

    fun addAddress(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .addAddress(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        // A null disposable is skipped, so that request is not reached when disposables is
        // disposed.
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * setDefault and delAddress take only the id. addAddress and editAddress take a map the caller
     * builds.
     */
    fun setDefaultAddress(id: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .setDefault(id)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun deleteAddress(id: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
        .delAddress(id)
        .compose(SchedulersTransformer.instance.transformer)
        .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun editAddress(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .editAddress(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Takes no input. Each call issues a new request and returns a new LiveData rather than
     * reusing an earlier list.
     */
    fun getAddressList(): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .addressList()
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }
}
