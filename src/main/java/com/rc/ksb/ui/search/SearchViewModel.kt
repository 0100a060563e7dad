/*
 * Turns SearchRepository calls into four LiveData streams: search history, suggestions, product
 * search and history deletion. Each fetch method gets a new LiveData from the repository and
 * attaches it to a MediatorLiveData. It then forwards only that source's first value and detaches
 * it, so a request that has answered no longer stays attached. Clearing the view model disposes
 * the repository's disposables.
 */
package com.rc.ksb.ui.search

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result
import unnamed.SearchRepository

class SearchViewModel(private val dataSource: SearchRepository) : ViewModel() {

    /**
     * A private mutable mediator sits behind a read-only LiveData, and the getter returns that
     * same object.
     */
    private val searchLogResult = MediatorLiveData<Result<String>>()
    val searchLogResultLive: LiveData<Result<String>> = searchLogResult

    fun getSearchLogLiveData() = searchLogResultLive

    fun fetchSearchLog() {
        val liveData = dataSource.getSearchLog()
        searchLogResult.addSource(liveData) { response ->
            searchLogResult.removeSource(liveData)
            searchLogResult.value = response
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

    fun searchProducts(map: ArrayMap<String, Any>) {
        val liveData = dataSource.search(map)
        // Removing the source inside its own callback forwards one value per request; with several
        // requests in flight, the one answering last sets the final value.
        searchResult.addSource(liveData) { response ->
            searchResult.removeSource(liveData)
            searchResult.value = response
        }
    }


    private val deleteSearchLogResult = MediatorLiveData<Result<String>>()
    val deleteSearchLogResultLive: LiveData<Result<String>> = deleteSearchLogResult

    fun getDeleteSearchLogLiveData() = deleteSearchLogResultLive

    fun deleteSearchLog() {
        val liveData = dataSource.deleteSearchLog()
        deleteSearchLogResult.addSource(liveData) { response ->
            deleteSearchLogResult.removeSource(liveData)
            deleteSearchLogResult.value = response
        }
    }

    /**
     * Called once the owning screen is gone for good, so pending repository work for these streams
     * is disposed here.
     */
    override fun onCleared() {
        super.onCleared()
        dataSource.getDisposables().dispose()
    }

}
