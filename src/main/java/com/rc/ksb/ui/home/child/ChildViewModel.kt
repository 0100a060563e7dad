package com.rc.ksb.ui.home.child

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.rc.common.bean.Result
import unnamed.ChildRepository

class ChildViewModel(private val dataSource: ChildRepository) : ViewModel() {

    /**
     * Both streams carry raw JSON strings, and the fragment does the parsing.
     */
    private val listData = MediatorLiveData<Result<String>>()
    val listLiveData: LiveData<Result<String>>
        get() = listData

    private val moreData = MediatorLiveData<Result<String>>()
    val moreLiveData: LiveData<Result<String>>
        get() = moreData

    fun loadMore(map: ArrayMap<String, Any>) {
        val source = dataSource.getGoodsList(map)
        // Each source is removed on its first value, so one call gives one emission and repeated
        // calls don't pile up sources.
        moreData.addSource(source) {
            moreData.removeSource(source)
            moreData.value = it
        }
    }

    fun loadList(pid: Int) {
        val source = dataSource.getSecondaryClasses(pid)
        listData.addSource(source) {
            listData.removeSource(source)
            listData.value = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Pending requests are cancelled once the ViewModel is cleared.
        dataSource.requests().dispose()
    }
}
