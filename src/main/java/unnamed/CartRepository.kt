/*
 * Sends each cart, goods, coupon, order and payment request to ApiService in one fixed pattern:
 * create the service from ApiClient, call one endpoint, apply SchedulersTransformer, and subscribe
 * a new ResultObserver. Each method returns that observer's resultLiveData as soon as the request
 * is subscribed, so callers get the reply by observing it, not as a return value. Any disposable
 * the observer holds is added to the shared disposables container, and disposing that container
 * ends every tracked subscription still running. The methods share no other state, so they may be
 * called in any order and repeatedly, and each call makes a fresh request and a fresh LiveData.
 */
package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

class CartRepository {

    /**
     * Collects every subscription made by this repository. The owner disposes of them.
     */
    val disposables = CompositeDisposable()

    fun addToCart(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        // A new observer for every call keeps each request's result in its own LiveData, so calls
        // do not share an observer.
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .addCart(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        // Only a non-null disposable is tracked. If the observer holds none after subscribe
        // returns, this request stays outside disposables and disposing them will not reach it.
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Sends the caller's map unchanged to the alipayApp endpoint.
     */
    fun queryByMap(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val cartLiveData = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .alipayApp(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(cartLiveData)
        cartLiveData.disposable?.let { disposables.add(it) }
        return cartLiveData.resultLiveData
    }

    /**
     * Sends the map to buyStep1. submitOrder sends its map to buyStep2.
     */
    fun confirmOrder(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .buyStep1(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * The single goods id is wrapped in a map under the key ids before it is sent to
     * goodsDisCollect. For example, goodsId 42 sends {ids=42}.
     */
    fun cancelCollectGoods(goodsId: Int) : MutableLiveData<Result<String>>  {
        val map: ArrayMap<String, Any> = ArrayMap<String, Any>()
        map.put("ids", goodsId)

        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .goodsDisCollect(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Passes the id straight to updateCoupon, with no map built.
     */
    fun claimCoupon(id: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .updateCoupon(id)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Unlike cancelCollectGoods, this passes the id directly to patchGoodsCollect instead of
     * wrapping it in a map.
     */
    fun collectGoods(goodsId: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                     .patchGoodsCollect(goodsId)
                     .compose(SchedulersTransformer.instance.transformer)
                     .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun submitOrder(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .buyStep2(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Same searchGoods call as getCouponGoods. Only the caller's map tells the two requests apart.
     */
    fun getRecommendGoods(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .searchGoods(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun getGoodsDetail(id: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .getGoodsDetail(id)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun getEvaluations(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .evaluateList(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun getCouponGoods(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .searchGoods(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Forwards the caller's map unchanged to getMiniCode.
     */
    fun getMiniCode(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                        .getMiniCode(map)
                        .compose(SchedulersTransformer.instance.transformer)
                        .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Always requests page 1 with pageSize 20 for the given store. For example, storeId 7 sends
     * {store_id=7, page=1, pageSize=20}, and no later page is fetched here.
     */
    fun getStoreCoupons(storeId: Int): MutableLiveData<Result<String>> {
        val map: ArrayMap<String, Any> = ArrayMap<String, Any>()
        map.put("store_id", storeId)
        map.put("page", 1)
        map.put("pageSize", 20)

        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .coupons(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Sends the caller's map unchanged to the wxpayApp endpoint.
     */
    fun submitForm(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val cartLiveData = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                        .wxpayApp(map)
                        .compose(SchedulersTransformer.instance.transformer)
                        .subscribe(cartLiveData)
        cartLiveData.disposable?.let { disposables.add(it) }
        return cartLiveData.resultLiveData
    }
}
