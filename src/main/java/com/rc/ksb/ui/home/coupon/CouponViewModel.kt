/*
 * Bridges CouponRepository requests to the UI. Each kind of request feeds one long-lived
 * MediatorLiveData, exposed read-only as LiveData, so observers subscribe once and see every later
 * result. Every load method attaches the repository's fresh LiveData, forwards its first value,
 * then detaches it.
 */
package com.rc.ksb.ui.home.coupon

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.CouponRepository

class CouponViewModel(
    private val dataSource: CouponRepository,
) : ViewModel() {
    private val platformCouponsMediator = MediatorLiveData<Result<String>>()

    val platformCoupons: LiveData<Result<String>> = platformCouponsMediator

    private val goodsClassesMediator = MediatorLiveData<Result<String>>()

    val goodsClasses: LiveData<Result<String>> = goodsClassesMediator

    private val claimMediator = MediatorLiveData<Result<String>>()

    val claimResult: LiveData<Result<String>> = claimMediator

    private val couponListMediator = MediatorLiveData<Result<String>>()

    val couponList: LiveData<Result<String>> = couponListMediator

    /**
     * Removing the source inside its own callback forwards just one value. The new result replaces
     * whatever value the mediator held before.
     */
    fun claimCoupon(id: Int) {
        val source = dataSource.claimCoupon(id)
        claimMediator.addSource(source) { result ->
            claimMediator.removeSource(source)
            claimMediator.value = result
        }
    }

    fun loadPlatformCoupons() {
        val source = dataSource.getPlatformCoupons()
        platformCouponsMediator.addSource(source) { result ->
            platformCouponsMediator.removeSource(source)
            platformCouponsMediator.value = result
        }
    }

    fun loadGoodsClasses() {
        val source = dataSource.getGoodsClasses()
        goodsClassesMediator.addSource(source) { result ->
            goodsClassesMediator.removeSource(source)
            goodsClassesMediator.value = result
        }
    }

    /**
     * The map is passed through unchanged. The fragment fills in page, pageSize and gc_id.
     */
    fun loadCouponList(map: ArrayMap<String, Any>) {
        val source = dataSource.getCouponList(map)
        couponListMediator.addSource(source) { result ->
            couponListMediator.removeSource(source)
            couponListMediator.value = result
        }
    }

    override fun onCleared() {
        super.onCleared()

        // Calls dispose on the repository's disposables when this view model is cleared.
        dataSource.getDisposables().dispose()
    }
}
