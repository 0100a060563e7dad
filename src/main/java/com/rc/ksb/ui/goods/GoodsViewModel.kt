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
 * Each load method starts one repository request and forwards its first result into the matching
 * mediator. The getters expose each mediator only as read-only LiveData, so callers cannot set
 * values themselves.
 */
class GoodsViewModel(val dataSource: CartRepository) : ViewModel() {
    private val goodsByIdSource = MediatorLiveData<Result<String>>()
    private val goodsById: LiveData<Result<String>> = goodsByIdSource
    fun getGoodsById(): LiveData<Result<String>> {
        return goodsById
    }

    private val goodsPageSource = MediatorLiveData<Result<String>>()
    private val goodsPage: LiveData<Result<String>> = goodsPageSource
    fun getGoodsPage(): LiveData<Result<String>> {
        return goodsPage
    }
    private val searchSource = MediatorLiveData<Result<String>>()
    private val searchResult: LiveData<Result<String>> = searchSource
    fun getSearchResult(): LiveData<Result<String>> {
        return searchResult
    }
    private val cacheSource = MediatorLiveData<Result<String>>()
    private val detailSource = MediatorLiveData<Result<String>>()
    private val detail: LiveData<Result<String>> = detailSource
    fun getDetail(): LiveData<Result<String>> {
        return detail
    }

    private val cartSource = MediatorLiveData<Result<String>>()
    private val cart: LiveData<Result<String>> = cartSource
    fun getCart(): LiveData<Result<String>> {
        return cart
    }
    private val reviewSource = MediatorLiveData<Result<String>>()
    private val reviews: LiveData<Result<String>> = reviewSource
    fun getReviews(): LiveData<Result<String>> {
        return reviews
    }
    private val couponSource = MediatorLiveData<Result<String>>()
    private val coupons: LiveData<Result<String>> = couponSource
    fun getCoupons(): LiveData<Result<String>> {
        return coupons
    }
    private val rankSource = MediatorLiveData<Result<String>>()
    private val rank: LiveData<Result<String>> = rankSource
    fun getRank(): LiveData<Result<String>> {
        return rank
    }
    private var sellerSource = MediatorLiveData<Result<String>>()
    private val sellerResult: LiveData<Result<String>> = sellerSource
    fun getSellerResult(): LiveData<Result<String>> {
        return sellerResult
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
    private val promoSource = MediatorLiveData<Result<String>>()
    private val promo: LiveData<Result<String>> = promoSource
    fun getPromo(): LiveData<Result<String>> {
        return promo
    }
    private val ordersSource = MediatorLiveData<Result<String>>()
    private val orders: LiveData<Result<String>> = ordersSource
    fun getOrders(): LiveData<Result<String>> {
        return orders
    }
    private val favSource = MediatorLiveData<Result<String>>()
    private val favorites: LiveData<Result<String>> = favSource
    fun getFavorites(): LiveData<Result<String>> {
        return favorites
    }

    /**
     * Clears dataSource.disposables when this ViewModel's scope ends, tying the repository's work
     * to the screen's lifetime.
     */
    override fun onCleared() {
        super.onCleared()
        dataSource.disposables.clear()
    }

    fun loadOrders(map: ArrayMap<String,Any>) {
        val source = dataSource.submitByMap(map)
        // The observer removes its own source before setting the value, so only the first emission
        // of each request reaches ordersSource and finished requests do not stay attached. A
        // mediator observes its sources only while it has an active observer, so nothing is
        // forwarded until the UI observes getOrders(). Calling again before a result arrives
        // attaches a second source. Results then land in the order they complete, not the order
        // they were requested. If the repository returns a LiveData that is already attached to
        // this mediator, addSource with this new lambda throws IllegalArgumentException.
        ordersSource.addSource(source) { result ->
            ordersSource.removeSource(source)
            ordersSource.setValue(result)
        }
    }
    fun loadGoodsById(id:Int){
        // The id goes to dataSource.deleteById, and whatever that returns becomes the value of
        // getGoodsById().
        val source = dataSource.deleteById(id)
        goodsByIdSource.addSource(source) { result ->
            goodsByIdSource.removeSource(source)
            goodsByIdSource.setValue(result)
        }
    }
    fun loadGoodsPage(map: ArrayMap<String, Any>) {
        // The map goes to dataSource.removeByMap, and its result feeds getGoodsPage().
        val source = dataSource.removeByMap(map)
        goodsPageSource.addSource(source) { result ->
            goodsPageSource.removeSource(source)
            goodsPageSource.setValue(result)
        }
    }
    fun search(map: ArrayMap<String,Any>) {
        val source = dataSource.loadByMap(map)
        // Uses the same one-shot forwarding as loadOrders.
        searchSource.addSource(source) { result ->
            searchSource.removeSource(source)
            searchSource.setValue(result)
        }
    }
    fun loadDetail(map: ArrayMap<String,Any>) {
        val source = dataSource.searchByMap(map)
        detailSource.addSource(source) { result ->
            detailSource.removeSource(source)
            detailSource.setValue(result)
        }
    }
    fun loadCart(map: ArrayMap<String,Any>) {
        val source = dataSource.countByMap(map)
        cartSource.addSource(source) { result ->
            cartSource.removeSource(source)
            cartSource.setValue(result)
        }
    }
    fun loadReviews(id:Int) {
        val source = dataSource.loadPagedByStore(id)
        reviewSource.addSource(source) { result ->
            reviewSource.removeSource(source)
            reviewSource.setValue(result)
        }
    }
    fun loadCoupons(id:Int) {
        val source = dataSource.loadById(id)
        couponSource.addSource(source) { result ->
            couponSource.removeSource(source)
            couponSource.setValue(result)
        }
    }
    fun loadRank(id:Int) {
        val source = dataSource.loadDetailById(id)
        rankSource.addSource(source) { result ->
            rankSource.removeSource(source)
            rankSource.setValue(result)
        }
    }
    fun loadStock(map: ArrayMap<String, Any>) {
        val source = dataSource.queryByMap(map)
        stockSource.addSource(source) { result ->
            stockSource.removeSource(source)
            stockSource.setValue(result)
        }
    }
    fun loadSeller(id:Int) {
        val source = dataSource.loadByIdMap(id)
        sellerSource.addSource(source) { result ->
            sellerSource.removeSource(source)
            sellerSource.setValue(result)
        }
    }
    fun loadPromo(map: ArrayMap<String, Any>) {
        // The map goes to dataSource.updateByMap, and its result feeds getPromo().
        val source = dataSource.updateByMap(map)
        promoSource.addSource(source) { result ->
            promoSource.removeSource(source)
            promoSource.setValue(result)
        }
    }
    fun loadRelated(map: ArrayMap<String, Any>) {
        val source = dataSource.submitForm(map)
        relatedSource.addSource(source) { result ->
            relatedSource.removeSource(source)
            relatedSource.setValue(result)
        }
    }
    fun loadFavorites(map: ArrayMap<String, Any>) {
        // The map goes to dataSource.saveByMap, and its result feeds getFavorites().
        val source = dataSource.saveByMap(map)
        favSource.addSource(source) { result ->
            favSource.removeSource(source)
            favSource.setValue(result)
        }
    }
}
