package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable as sl

/**
 * Each call subscribes a fresh ResultObserver through the shared schedulers transformer and
 * returns its LiveData, which is filled when the response arrives.
 */
class RequestRepository {
    val manager = sl()
    fun requestPage(cartId: Int, goodsId: Int, amount: Int): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .changeCartNum(cartId, goodsId, amount)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        // The disposable is handed to manager only when the observer has one after subscribing.
        observer.disposable?.let { manager.add(it) }
        return observer.resultLiveData
    }

    fun requestList(): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .cartList()
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { manager.add(it) }
        return observer.resultLiveData
    }

    fun requestByParams(params: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .searchGoods(params)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { manager.add(it) }
        return observer.resultLiveData
    }

    fun requestWithMap(params: ArrayMap<String, Any>): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        ApiClient.instance.create(ApiService::class.java)
                .buyStep1(params)
                .compose(SchedulersTransformer.instance.transformer)
                .subscribe(observer)
        observer.disposable?.let { manager.add(it) }
        return observer.resultLiveData
    }

    fun requestByIds(ids: IntArray): MutableLiveData<Result<String>> {
        val observer = ResultObserver()
        val aMap = ArrayMap<String,Any>()
        // The ids are sent under the "ids" key as an IntArray.
        aMap.put("ids",ids)
        ApiClient.instance.create(ApiService::class.java)
            .delCart(aMap)
            .compose(SchedulersTransformer.instance.transformer)
            .subscribe(observer)
        observer.disposable?.let { manager.add(it) }
        return observer.resultLiveData
    }
}
