package com.rc.ksb.ui.home.coupon

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.CouponRepository

/**
 * Each request's result is forwarded into a mediator, and callers observe only the read-only
 * LiveData.
 */
class CouponViewModel(
    private val dataSource: CouponRepository,
) : ViewModel() {
    private val myCouponsMediator = MediatorLiveData<Result<String>>()

    val myCoupons: LiveData<Result<String>> = myCouponsMediator

    private val expiredCouponsMediator = MediatorLiveData<Result<String>>()

    val expiredCoupons: LiveData<Result<String>> = expiredCouponsMediator

    private val receiveMediator = MediatorLiveData<Result<String>>()

    val receiveResult: LiveData<Result<String>> = receiveMediator

    private val couponListMediator = MediatorLiveData<Result<String>>()

    val couponList: LiveData<Result<String>> = couponListMediator

    fun receiveCoupon(id: Int) {
        val source = dataSource.receiveCoupon(id)
        // The source is detached on its first emission, so each call delivers exactly one result
        // and no finished source stays attached.
        receiveMediator.addSource(source) { result ->
            receiveMediator.removeSource(source)
            receiveMediator.value = result
        }
    }

    fun loadMyCoupons() {
        val source = dataSource.getMyCoupons()
        myCouponsMediator.addSource(source) { result ->
            myCouponsMediator.removeSource(source)
            myCouponsMediator.value = result
        }
    }

    fun loadExpiredCoupons() {
        val source = dataSource.getExpiredCoupons()
        expiredCouponsMediator.addSource(source) { result ->
            expiredCouponsMediator.removeSource(source)
            expiredCouponsMediator.value = result
        }
    }

    fun loadCouponList(map: ArrayMap<String, Any>) {
        val source = dataSource.getCouponList(map)
        couponListMediator.addSource(source) { result ->
            couponListMediator.removeSource(source)
            couponListMediator.value = result
        }
    }

    override fun onCleared() {
        super.onCleared()

        // Disposables held by the data source are disposed together with this ViewModel.
        dataSource.getDisposables().dispose()
    }
}
