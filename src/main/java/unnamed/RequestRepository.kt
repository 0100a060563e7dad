/*
 * Wraps cart and order API calls. Each method builds its ApiService call, applies
 * SchedulersTransformer, subscribes a new ResultObserver and returns that observer's LiveData,
 * which receives the result once the request finishes. Subscriptions are collected in the shared
 * disposables; nothing here clears it, so the owner decides when pending requests are dropped.
 */
package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

class RequestRepository {
    /**
     * Collects each request's subscription so that clearing or disposing it stops every request
     * still running.
     */
    val disposables = CompositeDisposable()
    /**
     * Every call returns a new LiveData, so callers must observe the one this call returned, not
     * an earlier one.
     */
    fun changeCartNum(cartId: Int, goodsId: Int, amount: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .changeCartNum(cartId, goodsId, amount)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        // The disposable is handed to disposables only when the observer has one after subscribing.
        observer.disposable?.let { disposables.add(it) }
        // Returned right after subscribing, before any value has arrived.
        return observer.resultLiveData
    }

    fun getCartList(): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .cartList()
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun getRecommendGoods(params: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .searchGoods(params)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun confirmOrder(params: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .buyStep1(params)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun deleteCarts(ids: IntArray): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        // The ids go to delCart under the key "ids" as an IntArray in the request map.
        val map = ArrayMap<String,Any>()
        map.put("ids",ids)
        ApiClient.instance.create(ApiService::class.java)
            .delCart(map)
            .compose(SchedulersTransformer.instance.transformer)
            .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }
}
