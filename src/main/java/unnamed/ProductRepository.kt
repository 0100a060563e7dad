/*
 * Sends each order, refund, delivery, evaluation and payment request to ApiService in one pattern:
 * create the service from ApiClient, call one endpoint, apply SchedulersTransformer, subscribe a
 * new ResultObserver, track its disposable, and return the observer's resultLiveData at once. The
 * response reaches callers only through that returned LiveData. Beyond disposables the methods
 * share no state, and the owner must dispose disposables to end subscriptions still running.
 * evaluateOrder alone encodes its map as a JSON body; the other methods pass maps or ids straight
 * to their endpoint.
 */
package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.RequestBody

class ProductRepository {

    /**
     * Collects every subscription made by this repository. The owner disposes of them.
     */
    val disposables = CompositeDisposable()

    /**
     * Sends the map to the alipayApp endpoint, the same call that CartRepository.queryByMap makes.
     */
    fun submitByMap(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val productLiveData = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .alipayApp(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(productLiveData)
        // Only a non-null disposable is tracked. If the observer holds none after subscribe,
        // disposing disposables will not reach this call.
        productLiveData.disposable?.let { disposables.add(it) }
        return productLiveData.resultLiveData
    }

    fun applyRefund(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .applyRefund(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Passes the order id straight to cancelOrder. confirmReceive, getDeliverInfo, getOrderDetail
     * and getRefundDetail follow the same id-only form.
     */
    fun cancelOrder(id: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .cancelOrder(id)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun confirmReceive(id: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .confirmReceive(id)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Takes no arguments, so every call asks expressList again and returns a new LiveData.
     */
    fun getExpressList(): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .expressList()
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * This is the same searchGoods call as CartRepository.getRecommendGoods, and the map is its
     * only input.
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

    fun getDeliverInfo(id: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .deliverInfo(id)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun getOrderDetail(id: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .getOrder(id)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Forwards the caller's map to orders unchanged, so any paging or filter keys must already be
     * in it.
     */
    fun getOrders(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .orders(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun getReasonList(): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .reasonList()
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun getSupplierAddress(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .getSupplierAddress(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun getRefundDetail(id: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .refundDetail(id)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    fun evaluateOrder(map: ArrayMap<String, Any>): MutableLiveData<Result<String>>  {
        // Gson turns the whole map into one JSON object. For example, a map holding a=1 and b="x"
        // becomes {"a":1,"b":"x"}.
        val jsonInString = Gson().toJson(map)
        // The application/json type names no charset, so okhttp encodes the string as UTF-8.
        val body = RequestBody.create(MediaType.parse("application/json"), jsonInString)

        val observer = ResultObserver()
        val api = ApiClient.instance.create(ApiService::class.java)
        api.orderEvaluate(body)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer);
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Sends the id and the map as separate arguments to sendGoods. The id is not copied into the
     * map.
     */
    fun sendRefundGoods(id: Int, map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .sendGoods(id, map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { disposables.add(it) }
        return observer.resultLiveData
    }

    /**
     * Sends the map to the wxpayApp endpoint, the same call that CartRepository.submitForm makes.
     */
    fun submitForm (map: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val productLiveData = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .wxpayApp(map)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(productLiveData)
        productLiveData.disposable?.let { disposables.add(it) }
        return productLiveData.resultLiveData
    }
}
