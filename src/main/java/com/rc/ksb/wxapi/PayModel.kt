/*
 * ViewModel that exposes the results of repository pay requests through payResult. Each requestPay
 * call attaches the repository's LiveData as a one-shot source: the first value it emits detaches
 * it and is forwarded. onCleared disposes the repository's registration.
 */
package com.rc.ksb.wxapi

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.PayRepository

class PayModel(private val dataSource: PayRepository) : ViewModel() {

    private val primaryMediator = MediatorLiveData<Result<String>>()
    val primaryResult = primaryMediator as LiveData<Result<String>>

    private val secondaryMediator = MediatorLiveData<Result<String>>()
    val secondaryResult = secondaryMediator as LiveData<Result<String>>

    private val payMediator = MediatorLiveData<Result<String>>()
    val payResult = payMediator as LiveData<Result<String>>

    /**
     * 请求下单
     */
    fun requestPay(map: ArrayMap<String, Any>) {
        val data = dataSource.pay(map)

        // 成功或者失败将通过 payResult 传递到 UI 页面
        payMediator.addSource(data) {
            // Removing the source before forwarding means only the first emission reaches
            // payResult, and the same source can be added again on the next request.
            payMediator.removeSource(data)
            payMediator.value = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        // 解除注册
        dataSource.getRegistration().dispose()
    }
}
