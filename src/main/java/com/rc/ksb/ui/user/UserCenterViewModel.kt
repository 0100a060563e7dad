package com.rc.ksb.ui.user

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.UserCenterRepository

/**
 * Each request writes into a private MediatorLiveData; screens see it only through the read-only
 * LiveData getter.
 */
class UserCenterViewModel(private val dataSource: UserCenterRepository) : ViewModel() {
    //profile更新
    private val _profileUpdate = MediatorLiveData<Result<String>>()
    val profileUpdateResult: LiveData<Result<String>>
        get() = _profileUpdate

    //详情
    private val _detail = MediatorLiveData<Result<String>>()
    val detailResult: LiveData<Result<String>>
        get() = _detail

    private val _settings = MediatorLiveData<Result<String>>()
    val settingsResult: LiveData<Result<String>>
        get() = _settings

    //退出
    private val _logout = MediatorLiveData<Result<String>>()
    val logoutResult: LiveData<Result<String>>
        get() = _logout

    //头像
    private val _useavatar = MediatorLiveData<Result<String>>()
    val avatarResult: LiveData<Result<String>>
        get() = _useavatar

    //个人信息
    private val _userInfo = MediatorLiveData<Result<String>>()
    val userInfoResult: LiveData<Result<String>>
        get() = _userInfo

    //修改
    private val _modify = MediatorLiveData<Result<String>>()
    val modifyResult: LiveData<Result<String>>
        get() = _modify

    fun loadDetail(ids: String) {
        val result = dataSource.loadDetail(ids)
        // The source is dropped on its first value, so each call forwards one result and later
        // emissions from that LiveData are ignored. MediatorLiveData only listens while it has an
        // active observer.
        _detail.addSource(result) {
            _detail.removeSource(result)
            _detail.value = it
        }
    }

    fun updateProfile(data: ArrayMap<String, Any>) {
        val result = dataSource.updateProfile(data)
        _profileUpdate.addSource(result) {
            _profileUpdate.removeSource(result)
            _profileUpdate.value = it
        }
    }

    fun updateSettings(data: ArrayMap<String, Any>) {
        val result = dataSource.updateSettings(data)
        _settings.addSource(result) {
            _settings.removeSource(result)
            _settings.value = it
        }
    }

    fun loadCoupon() {
        val result = dataSource.logout()
        _logout.addSource(result) {
            _logout.removeSource(result)
            _logout.value = it
        }
    }

    /**
     * Runs when the owner is finished for good, not on rotation; the data source's subscriptions
     * are cleared here.
     */
    override fun onCleared() {
        super.onCleared()
        dataSource.subscriptions().clear()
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
        // A null path starts no upload and emits nothing to avatarResult.
        if (path != null) {
            val result = dataSource.uploadAvatar(path)
            _useavatar.addSource(result!!) {
                _useavatar.removeSource(result)
                _useavatar.value = it
            }
        }
    }

}
