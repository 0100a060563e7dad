package com.rc.ksb.ui.user.collect

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.CollectRepository

/**
 * Each action has its own mediator, so the result of one request never reaches observers of
 * another.
 */
class CollectViewModel(private val dataSource: CollectRepository) : ViewModel() {
    private val collectListResult = MediatorLiveData<Result<String>>()
    val collectListData: LiveData<Result<String>>
        get() = collectListResult

    private val collectResult = MediatorLiveData<Result<String>>()
    val collectData: LiveData<Result<String>>
        get() = collectResult

    private val collectedListResult = MediatorLiveData<Result<String>>()
    val collectedListData: LiveData<Result<String>>
        get() = collectedListResult

    private val cancelCollectResult = MediatorLiveData<Result<String>>()
    val cancelCollectData: LiveData<Result<String>>
        get() = cancelCollectResult

    fun collect(ids: String) {
        val source = dataSource.collect(ids)
        // The source is removed on its first value, so each call forwards one result; every new
        // call attaches a fresh source.
        collectResult.addSource(source) {
            collectResult.removeSource(source)
            collectResult.value = it
        }
    }
    fun cancelCollect(ids: String) {
        val source = dataSource.cancelCollect(ids)
        cancelCollectResult.addSource(source) {
            cancelCollectResult.removeSource(source)
            cancelCollectResult.value = it
        }
    }

    fun loadCollectList() {
        val source = dataSource.getCollectList()
        collectListResult.addSource(source) {
            collectListResult.removeSource(source)
            collectListResult.value = it
        }
    }
    fun loadCollectedList() {
        val source = dataSource.getCollectedList()
        collectedListResult.addSource(source) {
            collectedListResult.removeSource(source)
            collectedListResult.value = it
        }
    }

    /**
     * Disposes the repository's disposable when this model is cleared, stopping the subscriptions
     * held there.
     */
    override fun onCleared() {
        super.onCleared()
        this.dataSource.disposable.dispose()
    }
}
