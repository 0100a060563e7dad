/*
 * Exposes the results of user-centre requests (footprints, deleting footprints, recommended goods,
 * coupons, avatar upload, user info and profile changes) as read-only LiveData. Each action method
 * asks the repository for a LiveData, attaches it as a source of the matching private mediator,
 * and on its first emission detaches it and republishes the value. One mediator serves every call
 * of the same action, so observers see the latest reply whichever call produced it. onCleared
 * clears the repository's disposables when the ViewModel ends.
 */
package com.rc.ksb.ui.user

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.UserCenterRepository

class UserCenterViewModel(private val dataSource: UserCenterRepository) : ViewModel() {
    //浏览足迹
    private val _footprints = MediatorLiveData<Result<String>>()
    /**
     * Public getters narrow each mediator to LiveData, so only this class can set values and
     * screens can only observe.
     */
    val footprintsResult: LiveData<Result<String>>
        get() = _footprints

    //删除足迹
    private val _deleteFootprints = MediatorLiveData<Result<String>>()
    val deleteFootprintsResult: LiveData<Result<String>>
        get() = _deleteFootprints

    private val _recommendGoods = MediatorLiveData<Result<String>>()
    val recommendGoodsResult: LiveData<Result<String>>
        get() = _recommendGoods

    //我的优惠券
    private val _coupons = MediatorLiveData<Result<String>>()
    val couponsResult: LiveData<Result<String>>
        get() = _coupons

    //头像
    private val _avatar = MediatorLiveData<Result<String>>()
    val avatarResult: LiveData<Result<String>>
        get() = _avatar

    //个人信息
    private val _userInfo = MediatorLiveData<Result<String>>()
    val userInfoResult: LiveData<Result<String>>
        get() = _userInfo

    //修改
    private val _modify = MediatorLiveData<Result<String>>()
    val modifyResult: LiveData<Result<String>>
        get() = _modify

    /**
     * Removing the source inside its own observer means only the first value the repository
     * LiveData emits reaches the mediator. Later emissions of that LiveData are ignored, and each
     * new call adds a fresh source.
     */
    fun deleteFootprints(ids: String) {
        val result = dataSource.deleteFootprints(ids)
        _deleteFootprints.addSource(result) {
            _deleteFootprints.removeSource(result)
            _deleteFootprints.value = it
        }
    }

    fun loadFootprints(data: ArrayMap<String, Any>) {
        val result = dataSource.getFootprints(data)
        _footprints.addSource(result) {
            _footprints.removeSource(result)
            _footprints.value = it
        }
    }

    fun loadRecommendGoods(data: ArrayMap<String, Any>) {
        val result = dataSource.getRecommendGoods(data)
        _recommendGoods.addSource(result) {
            _recommendGoods.removeSource(result)
            _recommendGoods.value = it
        }
    }

    fun loadCoupon() {
        val result = dataSource.getMyCoupons()
        _coupons.addSource(result) {
            _coupons.removeSource(result)
            _coupons.value = it
        }
    }

    /**
     * ViewModel.onCleared runs only when the owning screen is finished for good, not on rotation,
     * so the repository's disposables are cleared at that point.
     */
    override fun onCleared() {
        super.onCleared()
        dataSource.getDisposables().clear()
    }

    fun fetchUserInfo() {
        val result = dataSource.fetchUserInfo()
        _userInfo.addSource(result) {
            _userInfo.removeSource(result)
            _userInfo.value = it
        }
    }

    fun modifyInfo(data: ArrayMap<String, Any>) {
        val result = dataSource.modifyInfo(data)
        _modify.addSource(result) {
            _modify.removeSource(result)
            _modify.value = it
        }
    }

    /*
     * 上传头像
     * */
    fun uploadAvatar(path: String?) {
        // A null path uploads nothing and leaves avatarResult unchanged.
        if (path != null) {
            val result = dataSource.uploadAvatar(path)
            _avatar.addSource(result!!) {
                _avatar.removeSource(result)
                _avatar.value = it
            }
        }
    }

}
