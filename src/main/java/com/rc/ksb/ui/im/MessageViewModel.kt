/*
 * Republishes one result from MessageRepository.fetchMessages through a MediatorLiveData that
 * observers read as result.
 */
package com.rc.ksb.ui.im

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.rc.common.bean.Result
import unnamed.MessageRepository

class MessageViewModel(private val dataSource: MessageRepository): ViewModel() {

    private val mediator = MediatorLiveData<Result<String>>()

    val result: LiveData<Result<String>> = mediator

    fun loadMessages() {
        val data = dataSource.fetchMessages()
        mediator.addSource(data) {
            // The source is dropped on its first value, so each loadMessages call delivers one
            // result and later emissions from that LiveData are ignored.
            mediator.removeSource(data)
            mediator.value = it
        }
    }


    override fun onCleared() {
        super.onCleared()
        // The repository's disposables are disposed together with this ViewModel.
        dataSource.getDisposables().dispose()
    }
}
