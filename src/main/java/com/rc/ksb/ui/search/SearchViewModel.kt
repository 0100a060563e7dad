package com.rc.ksb.ui.search

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result
import unnamed.SearchRepository

class SearchViewModel(private val dataSource: SearchRepository) : ViewModel() {

    private val dataResult = MediatorLiveData<Result<String>>()
    /**
     * Read-only view; only this class writes values.
     */
    val dataResultLive: LiveData<Result<String>> = dataResult

    fun getDataLiveData() = dataResultLive

    fun fetchData() {
        val liveData = dataSource.getData()
        dataResult.addSource(liveData) { response ->
            dataResult.removeSource(liveData)
            dataResult.value = response
        }
    }

    private val suggestResult = MediatorLiveData<Result<String>>()
    val suggestResultLive: LiveData<Result<String>> = suggestResult

    fun getSuggestLiveData() = suggestResultLive

    fun fetchSuggestions(keyword: String) {
        val liveData = dataSource.getSuggestions(keyword)
        suggestResult.addSource(liveData) { response ->
            suggestResult.removeSource(liveData)
            suggestResult.value = response
        }
    }

    private val searchResult = MediatorLiveData<Result<String>>()
    val searchResultLive: LiveData<Result<String>> = searchResult

    fun getSearchLiveData() = searchResultLive

    /**
     * Each call attaches a new source. The first response removes it, so every call delivers
     * exactly one result. If calls overlap, each delivers its own result in arrival order.
     */
    fun searchProducts(map: ArrayMap<String, Any>) {
        val liveData = dataSource.search(map)
        searchResult.addSource(liveData) { response ->
            searchResult.removeSource(liveData)
            searchResult.value = response
        }
    }


    private val detailResult = MediatorLiveData<Result<String>>()
    val detailResultLive: LiveData<Result<String>> = detailResult

    fun getDetailLiveData() = detailResultLive

    fun fetchDetail() {
        val liveData = dataSource.getDetail()
        detailResult.addSource(liveData) { response ->
            detailResult.removeSource(liveData)
            detailResult.value = response
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes the repository once the owning screen is finished.
        dataSource.getRepository().dispose()
    }

}
