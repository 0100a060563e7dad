/*
 * Connects screens to ShopRepository through one long-lived MediatorLiveData per request kind,
 * each exposed read-only. Each load call takes the LiveData the repository returns and attaches it
 * as a source. On its first value the source is detached and that value is copied out, so each
 * call puts one result on the shared stream. The filtered-shops load also detaches any earlier
 * pending source, so only the newest query can publish. onCleared disposes the repository's
 * disposables when the view model ends.
 */
package com.rc.ksb.ui.shop

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.rc.common.bean.Result
import unnamed.ShopRepository

class ShopViewModel(
    private val dataSource: ShopRepository
) : ViewModel() {

    /**
     * Holds the latest cancel result. Its getter hands it out as LiveData, so observers can read
     * it but not set it.
     */
    private val cancelCollectShopResult: MediatorLiveData<Result<String>> = MediatorLiveData()
    fun getCancelCollectShopLive(): LiveData<Result<String>> {
        return cancelCollectShopResult
    }

    fun cancelCollectShop(ids: String) {
        val tempLiveData = dataSource.cancelCollectShop(ids)
        // Because the source is removed on its first value, only one result per call passes
        // through. Calls still in flight each stay attached until they answer, and the last one to
        // answer sets the final value.
        cancelCollectShopResult.addSource(tempLiveData) {
            cancelCollectShopResult.removeSource(tempLiveData)
            cancelCollectShopResult.value = it
        }
    }

    private val claimCouponResult: MediatorLiveData<Result<String>> = MediatorLiveData()
    fun getClaimCouponLive(): LiveData<Result<String>> {
        return claimCouponResult
    }

    fun claimCoupon(couponId: Int) {
        val tempLiveData = dataSource.claimCoupon(couponId)
        claimCouponResult.addSource(tempLiveData) {
            claimCouponResult.removeSource(tempLiveData)
            claimCouponResult.value = it
        }
    }

    private val collectShopResult: MediatorLiveData<Result<String>> = MediatorLiveData()
    fun getCollectShopLive(): LiveData<Result<String>> {
        return collectShopResult
    }

    fun collectShop(shopId: Int) {
        val tempLiveData = dataSource.collectShop(shopId)
        collectShopResult.addSource(tempLiveData) {
            collectShopResult.removeSource(tempLiveData)
            collectShopResult.value = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes what the repository holds once the view model is cleared.
        dataSource.getDisposables().dispose()
    }

    /**
     * Results of a shop goods query. The map is passed to the repository unchanged.
     */
    private val shopGoods: MediatorLiveData<Result<String>> = MediatorLiveData<Result<String>>()
    fun getShopGoodsLive(): LiveData<Result<String>> {
        return shopGoods
    }

    fun loadShopGoods(map: ArrayMap<String, Any>) {
        val tempShopGoods = dataSource.getShopGoods(map)
        shopGoods.addSource(tempShopGoods) {
            shopGoods.removeSource(tempShopGoods)
            shopGoods.value = it
        }
    }

    private val shopClasses: MediatorLiveData<Result<String>> = MediatorLiveData<Result<String>>()
    fun getShopClassesLive(): LiveData<Result<String>> {
        return shopClasses
    }

    fun loadShopClasses() {
        val tempShopClasses = dataSource.getShopClasses()
        shopClasses.addSource(tempShopClasses) {
            shopClasses.removeSource(tempShopClasses)
            shopClasses.value = it
        }
    }

    private val shopCoupons: MediatorLiveData<Result<String>> = MediatorLiveData<Result<String>>()
    fun getShopCouponsLive(): LiveData<Result<String>> {
        return shopCoupons
    }

    fun loadShopCoupons(shopId: Int) {
        val tempShopCoupons = dataSource.getShopCoupons(shopId)
        shopCoupons.addSource(tempShopCoupons) {
            shopCoupons.removeSource(tempShopCoupons)
            shopCoupons.value = it
        }
    }

    private val shopDetail: MediatorLiveData<Result<String>> = MediatorLiveData<Result<String>>()
    fun getShopDetailLive(): LiveData<Result<String>> {
        return shopDetail
    }

    fun loadShopDetail(id: Int) {
        val tempShopDetail = dataSource.loadShopDetail(id)
        shopDetail.addSource(tempShopDetail) {
            shopDetail.removeSource(tempShopDetail)
            shopDetail.value = it
        }
    }

    private val filteredShops: MediatorLiveData<Result<String>> = MediatorLiveData<Result<String>>()
    /**
     * The source from the latest filtered query, kept so the next call can detach it.
     */
    private var pendingFilteredShops: LiveData<Result<String>>? = null
    fun getFilteredShopsLive(): LiveData<Result<String>> {
        return filteredShops
    }

    /**
     * Unlike the other loads, a newer call stops an older one from delivering. For example, a
     * start query followed by a category pick gives only the category result, whichever one
     * answers first.
     */
    fun loadFilteredShops(map: ArrayMap<String, Any>) {
        val tempFilteredShops = dataSource.getShopRanking(map)
        // The ranking screen calls this on every tab or category change. A query still pending
        // from an earlier switch is dropped, so only the latest sets the shown list.
        pendingFilteredShops?.let { filteredShops.removeSource(it) }
        // This stays set after its value arrives. Removing it again on the next call does nothing,
        // because removeSource ignores a source that is not attached.
        pendingFilteredShops = tempFilteredShops
        filteredShops.addSource(tempFilteredShops) {
            filteredShops.removeSource(tempFilteredShops)
            filteredShops.value = it
        }
    }
}
