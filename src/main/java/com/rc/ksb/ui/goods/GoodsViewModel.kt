/*
 * Exposes goods-page data and actions as observable results, each fetched through the injected
 * CartRepository. Each exposed operation pairs a private MediatorLiveData, which only this class
 * writes, with a read-only LiveData view returned by a getter. The UI observes a getter and then
 * calls the matching load or action method with its parameters. That call asks the repository for
 * a fresh LiveData, attaches it to the operation's mediator and copies its first Result across
 * before detaching it. When the ViewModel is cleared, the repository's disposables are cleared
 * too.
 */
package com.rc.ksb.ui.goods

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.rc.common.bean.Result
import unnamed.CartRepository

/**
 * The repository is a constructor argument, so a ViewModel factory must supply it; the default
 * no-argument factory cannot build this class.
 */
class GoodsViewModel(val dataSource: CartRepository) : ViewModel() {
    /**
     * Kept private and mutable so that only this class sets values; the LiveData-typed alias below
     * is the same object, handed out so observers can read but not set.
     */
    private val goodsByIdSource = MediatorLiveData<Result<String>>()
    private val goodsById: LiveData<Result<String>> = goodsByIdSource
    /**
     * Returns the same instance on every call, so observers attached before or after loadGoodsById
     * all see its results, and a newly attached observer immediately gets the last Result
     * delivered.
     */
    fun getGoodsById(): LiveData<Result<String>> {
        return goodsById
    }

    private val evaluationsSource = MediatorLiveData<Result<String>>()
    private val evaluations: LiveData<Result<String>> = evaluationsSource
    fun getEvaluations(): LiveData<Result<String>> {
        return evaluations
    }
    private val addToCartSource = MediatorLiveData<Result<String>>()
    private val addToCartResult: LiveData<Result<String>> = addToCartSource
    /**
     * Because LiveData keeps its last value, an observer that re-attaches, for example after a
     * configuration change, receives the last add-to-cart Result again; handlers should tolerate
     * seeing it twice.
     */
    fun getAddToCartResult(): LiveData<Result<String>> {
        return addToCartResult
    }
    private val cacheSource = MediatorLiveData<Result<String>>()
    private val submitOrderSource = MediatorLiveData<Result<String>>()
    private val submitOrderResult: LiveData<Result<String>> = submitOrderSource
    /**
     * If submitOrder is called twice before the first answer, both requests reach the repository
     * and both results are posted here in turn; whichever finishes last stays as the current
     * value.
     */
    fun getSubmitOrderResult(): LiveData<Result<String>> {
        return submitOrderResult
    }

    private val confirmOrderSource = MediatorLiveData<Result<String>>()
    private val confirmOrderResult: LiveData<Result<String>> = confirmOrderSource
    fun getConfirmOrderResult(): LiveData<Result<String>> {
        return confirmOrderResult
    }
    private val storeCouponsSource = MediatorLiveData<Result<String>>()
    private val storeCoupons: LiveData<Result<String>> = storeCouponsSource
    fun getStoreCoupons(): LiveData<Result<String>> {
        return storeCoupons
    }
    private val claimCouponSource = MediatorLiveData<Result<String>>()
    private val claimCouponResult: LiveData<Result<String>> = claimCouponSource
    fun getClaimCouponResult(): LiveData<Result<String>> {
        return claimCouponResult
    }
    private val collectGoodsSource = MediatorLiveData<Result<String>>()
    private val collectGoodsResult: LiveData<Result<String>> = collectGoodsSource
    fun getCollectGoodsResult(): LiveData<Result<String>> {
        return collectGoodsResult
    }
    private var cancelCollectGoodsSource = MediatorLiveData<Result<String>>()
    private val cancelCollectGoodsResult: LiveData<Result<String>> = cancelCollectGoodsSource
    fun getCancelCollectGoodsResult(): LiveData<Result<String>> {
        return cancelCollectGoodsResult
    }
    private val stockSource = MediatorLiveData<Result<String>>()
    private val stock: LiveData<Result<String>> = stockSource
    fun getStock(): LiveData<Result<String>> {
        return stock
    }
    private val relatedSource = MediatorLiveData<Result<String>>()
    private val related: LiveData<Result<String>> = relatedSource
    fun getRelated(): LiveData<Result<String>> {
        return related
    }
    private val couponGoodsSource = MediatorLiveData<Result<String>>()
    private val couponGoods: LiveData<Result<String>> = couponGoodsSource
    fun getCouponGoods(): LiveData<Result<String>> {
        return couponGoods
    }
    private val recommendGoodsSource = MediatorLiveData<Result<String>>()
    private val recommendGoods: LiveData<Result<String>> = recommendGoodsSource
    fun getRecommendGoods(): LiveData<Result<String>> {
        return recommendGoods
    }
    private val miniCodeSource = MediatorLiveData<Result<String>>()
    private val miniCode: LiveData<Result<String>> = miniCodeSource
    fun getMiniCode(): LiveData<Result<String>> {
        return miniCode
    }

    /**
     * Runs when the ViewModel is discarded. The repository is passed in from outside, so any other
     * holder of the same repository also sees its disposables cleared.
     */
    override fun onCleared() {
        super.onCleared()
        dataSource.disposables.clear()
    }

    fun loadRecommendGoods(map: ArrayMap<String,Any>) {
        val source = dataSource.getRecommendGoods(map)
        // The observer removes its own source before setting the value, so only the first emission
        // of each request reaches recommendGoodsSource and finished requests do not stay attached. A
        // mediator observes its sources only while it has an active observer, so nothing is
        // forwarded until the UI observes getRecommendGoods(). Calling again before a result arrives
        // attaches a second source. Results then land in the order they complete, not the order
        // they were requested. If the repository returns a LiveData that is already attached to
        // this mediator, addSource with this new lambda throws IllegalArgumentException.
        recommendGoodsSource.addSource(source) { result ->
            recommendGoodsSource.removeSource(source)
            recommendGoodsSource.setValue(result)
        }
    }
    fun loadGoodsById(id:Int){
        // The id goes to dataSource.getGoodsDetail, and whatever that returns becomes the value of
        // getGoodsById().
        val source = dataSource.getGoodsDetail(id)
        // addSource must run on the main thread, so this and the other load methods are meant to
        // be called from the UI thread; the forwarding lambda then runs there too, which setValue
        // requires.
        goodsByIdSource.addSource(source) { result ->
            goodsByIdSource.removeSource(source)
            goodsByIdSource.setValue(result)
        }
    }
    fun loadEvaluations(map: ArrayMap<String, Any>) {
        // The map goes to dataSource.getEvaluations, and its result feeds getEvaluations().
        val source = dataSource.getEvaluations(map)
        evaluationsSource.addSource(source) { result ->
            evaluationsSource.removeSource(source)
            evaluationsSource.setValue(result)
        }
    }
    fun addToCart(map: ArrayMap<String,Any>) {
        val source = dataSource.addToCart(map)
        // Uses the same one-shot forwarding as loadRecommendGoods.
        addToCartSource.addSource(source) { result ->
            addToCartSource.removeSource(source)
            addToCartSource.setValue(result)
        }
    }
    fun submitOrder(map: ArrayMap<String,Any>) {
        val source = dataSource.submitOrder(map)
        submitOrderSource.addSource(source) { result ->
            submitOrderSource.removeSource(source)
            submitOrderSource.setValue(result)
        }
    }
    fun confirmOrder(map: ArrayMap<String,Any>) {
        val source = dataSource.confirmOrder(map)
        confirmOrderSource.addSource(source) { result ->
            confirmOrderSource.removeSource(source)
            confirmOrderSource.setValue(result)
        }
    }
    /**
     * storeId is passed through unchanged. Results for every store share one LiveData, so for two
     * stores requested back to back the value shows whichever finished last, with nothing here
     * marking which store it belongs to.
     */
    fun loadStoreCoupons(storeId:Int) {
        val source = dataSource.getStoreCoupons(storeId)
        storeCouponsSource.addSource(source) { result ->
            storeCouponsSource.removeSource(source)
            storeCouponsSource.setValue(result)
        }
    }
    /**
     * As with store coupons, the posted Result carries no couponId from this class; claiming two
     * coupons quickly gives two results with no link back to the request.
     */
    fun claimCoupon(couponId:Int) {
        val source = dataSource.claimCoupon(couponId)
        claimCouponSource.addSource(source) { result ->
            claimCouponSource.removeSource(source)
            claimCouponSource.setValue(result)
        }
    }
    /**
     * Collect and cancelCollectGoods post to separate LiveData, so a quick collect-then-cancel
     * yields one result on each. Their relative order depends only on which request completes
     * first, and the observer must work out the final state.
     */
    fun collectGoods(goodsId:Int) {
        val source = dataSource.collectGoods(goodsId)
        collectGoodsSource.addSource(source) { result ->
            collectGoodsSource.removeSource(source)
            collectGoodsSource.setValue(result)
        }
    }
    /**
     * Stock comes from the repository's queryByMap, with the caller's map used as given; this
     * class adds no keys, so the map must already hold whatever that query expects.
     */
    fun loadStock(map: ArrayMap<String, Any>) {
        val source = dataSource.queryByMap(map)
        stockSource.addSource(source) { result ->
            stockSource.removeSource(source)
            stockSource.setValue(result)
        }
    }
    fun cancelCollectGoods(goodsId:Int) {
        val source = dataSource.cancelCollectGoods(goodsId)
        cancelCollectGoodsSource.addSource(source) { result ->
            cancelCollectGoodsSource.removeSource(source)
            cancelCollectGoodsSource.setValue(result)
        }
    }
    fun loadCouponGoods(map: ArrayMap<String, Any>) {
        // The map goes to dataSource.getCouponGoods, and its result feeds getCouponGoods().
        val source = dataSource.getCouponGoods(map)
        couponGoodsSource.addSource(source) { result ->
            couponGoodsSource.removeSource(source)
            couponGoodsSource.setValue(result)
        }
    }
    /**
     * Related data is fetched through dataSource.submitForm rather than a dedicated call, and the
     * map is forwarded without changes.
     */
    fun loadRelated(map: ArrayMap<String, Any>) {
        val source = dataSource.submitForm(map)
        relatedSource.addSource(source) { result ->
            relatedSource.removeSource(source)
            relatedSource.setValue(result)
        }
    }
    fun loadMiniCode(map: ArrayMap<String, Any>) {
        // The map goes to dataSource.getMiniCode, and its result feeds getMiniCode().
        val source = dataSource.getMiniCode(map)
        // If the repository's LiveData never emits, the source stays attached to miniCodeSource
        // for the ViewModel's lifetime and getMiniCode() keeps its previous value.
        miniCodeSource.addSource(source) { result ->
            miniCodeSource.removeSource(source)
            miniCodeSource.setValue(result)
        }
    }
}
