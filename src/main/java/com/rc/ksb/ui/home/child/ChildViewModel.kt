/*
 * Turns ChildRepository calls into two long-lived LiveData streams, one for secondary classes and
 * one for goods, each carrying a Result with a JSON string. Each load call attaches the
 * repository's LiveData as a one-shot source that detaches on its first value and forwards it.
 */
package com.rc.ksb.ui.home.child

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.rc.common.bean.Result
import unnamed.ChildRepository

class ChildViewModel(private val dataSource: ChildRepository) : ViewModel() {

    private val secondaryClassesData = MediatorLiveData<Result<String>>()
    val secondaryClassesLiveData: LiveData<Result<String>>
        get() = secondaryClassesData

    private val goodsData = MediatorLiveData<Result<String>>()
    val goodsLiveData: LiveData<Result<String>>
        get() = goodsData

    fun loadGoods(params: ArrayMap<String, Any>) {
        val source = dataSource.getGoodsList(params)
        goodsData.addSource(source) {
            goodsData.removeSource(source)
            goodsData.value = it
        }
    }

    fun loadSecondaryClasses(pid: Int) {
        val source = dataSource.getSecondaryClasses(pid)
        secondaryClassesData.addSource(source) {
            secondaryClassesData.removeSource(source)
            secondaryClassesData.value = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Repository subscriptions are disposed when the ViewModel is cleared.
        dataSource.getDisposables().dispose()
    }
}
