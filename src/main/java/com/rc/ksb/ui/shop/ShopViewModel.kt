package com.rc.ksb.ui.shop

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.rc.common.bean.Result
import unnamed.ShopRepository

/**
 * Each request kind has a private MediatorLiveData exposed as read-only LiveData. Every load call
 * feeds one fresh source from dataSource into it.
 */
class ShopViewModel(
    private val dataSource: ShopRepository
) : ViewModel() {

    private val idsShops: MediatorLiveData<Result<String>> = MediatorLiveData()
    fun getIdsShopsLive(): LiveData<Result<String>> {
        return idsShops
    }

    fun loadShopsByIds(ids: String) {
        val tempLiveData = dataSource.loadShopsByIds(ids)
        // The source detaches on its first emission, so each call delivers exactly one result.
        // Overlapping calls each remove only their own source, so the response that arrives last
        // wins, not the request made last.
        idsShops.addSource(tempLiveData) {
            idsShops.removeSource(tempLiveData)
            idsShops.value = it
        }
    }

    private val couponShops: MediatorLiveData<Result<String>> = MediatorLiveData()
    fun getCouponShopsLive(): LiveData<Result<String>> {
        return couponShops
    }

    fun loadCouponShops(page: Int) {
        val tempLiveData = dataSource.loadCouponShops(page)
        couponShops.addSource(tempLiveData) {
            couponShops.removeSource(tempLiveData)
            couponShops.value = it
        }
    }

    private val categoryShops: MediatorLiveData<Result<String>> = MediatorLiveData()
    fun getCategoryShopsLive(): LiveData<Result<String>> {
        return categoryShops
    }

    fun loadCategoryShops(weekSeq: Int) {
        val tempLiveData = dataSource.loadCategoryShops(weekSeq)
        categoryShops.addSource(tempLiveData) {
            categoryShops.removeSource(tempLiveData)
            categoryShops.value = it
        }
    }

    /**
     * This runs only when the owner is finally destroyed, not on rotation, so requests made before
     * a configuration change still deliver their results.
     */
    override fun onCleared() {
        super.onCleared()
        dataSource.getDisposable().dispose()
    }

    private val mapShops: MediatorLiveData<Result<String>> = MediatorLiveData<Result<String>>()
    fun getMapShopsLive(): LiveData<Result<String>> {
        return mapShops
    }

    fun loadMapShops(map: ArrayMap<String, Any>) {
        val tempMapShops = dataSource.loadMapShops(map)
        mapShops.addSource(tempMapShops) {
            mapShops.removeSource(tempMapShops)
            mapShops.value = it
        }
    }

    private val rankingShops: MediatorLiveData<Result<String>> = MediatorLiveData<Result<String>>()
    fun getRankingShopsLive(): LiveData<Result<String>> {
        return rankingShops
    }

    fun loadRankingShops() {
        val tempRankingShops = dataSource.loadRankingShops()
        rankingShops.addSource(tempRankingShops) {
            rankingShops.removeSource(tempRankingShops)
            rankingShops.value = it
        }
    }

    private val pageShops: MediatorLiveData<Result<String>> = MediatorLiveData<Result<String>>()
    fun getPageShopsLive(): LiveData<Result<String>> {
        return pageShops
    }

    fun loadPageShops(page: Int) {
        val tempPageShops = dataSource.loadPageShops(page)
        pageShops.addSource(tempPageShops) {
            pageShops.removeSource(tempPageShops)
            pageShops.value = it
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
    private var pendingFilteredShops: LiveData<Result<String>>? = null
    fun getFilteredShopsLive(): LiveData<Result<String>> {
        return filteredShops
    }

    fun loadFilteredShops(map: ArrayMap<String, Any>) {
        val tempFilteredShops = dataSource.loadFilteredShops(map)
        // The ranking screen calls this on every tab or category change. A query still pending
        // from an earlier switch is dropped, so only the latest sets the shown list.
        pendingFilteredShops?.let { filteredShops.removeSource(it) }
        pendingFilteredShops = tempFilteredShops
        filteredShops.addSource(tempFilteredShops) {
            filteredShops.removeSource(tempFilteredShops)
            filteredShops.value = it
        }
    }
}
