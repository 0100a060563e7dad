package com.rc.ksb.ui.setting

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.SettingRepository

/**
 * Each call gets a new LiveData from the data source. It is attached as a source and removed after
 * its first value, so one request forwards exactly one result and earlier requests stop feeding
 * the public LiveData.
 */
class SettingViewModel(private val dataSource: SettingRepository) :
    ViewModel() {

    private val nicknameResult = MediatorLiveData<Result<String>>()

    val nicknameLiveData: LiveData<Result<String>> = nicknameResult

    private val infoResult = MediatorLiveData<Result<String>>()

    val infoLiveData: LiveData<Result<String>> = infoResult

    private val shareResult = MediatorLiveData<Result<String>>()

    val shareLiveData: LiveData<Result<String>> = shareResult

    fun updateNickname(content: String) {
        val resultLiveData = dataSource.updateNickname(content)
        nicknameResult.addSource(resultLiveData) { result ->
            nicknameResult.removeSource(resultLiveData)
            nicknameResult.value = result
        }
    }

    fun loadInfo(id: Int) {
        val resultLiveData = dataSource.loadInfo(id)
        infoResult.addSource(resultLiveData) { result ->
            infoResult.removeSource(resultLiveData)
            infoResult.value = result
        }
    }

    fun share(formData: ArrayMap<String, Any>) {
        val resultLiveData = dataSource.share(formData)
        shareResult.addSource(resultLiveData) { result ->
            shareResult.removeSource(resultLiveData)
            shareResult.value = result
        }
    }

    override fun onCleared() {
        super.onCleared()
        // This clears the data source's subscriptions so pending requests do not outlive the
        // ViewModel.
        dataSource.subscriptions().clear()
    }
}
