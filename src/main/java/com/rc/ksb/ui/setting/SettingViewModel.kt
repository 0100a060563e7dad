/*
 * Holds the results of the settings screens' requests. Each call gets a LiveData from
 * SettingRepository, forwards that LiveData's first value into a private MediatorLiveData, and
 * exposes the mediator as read-only LiveData. Feedback, agreement and mini code each have their
 * own pair of fields. onCleared clears the repository's disposables when the ViewModel is
 * destroyed.
 */
package com.rc.ksb.ui.setting

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.SettingRepository

class SettingViewModel(private val dataSource: SettingRepository) :
    ViewModel() {

    private val feedbackResult = MediatorLiveData<Result<String>>()

    val feedbackLiveData: LiveData<Result<String>> = feedbackResult

    private val agreementResult = MediatorLiveData<Result<String>>()

    val agreementLiveData: LiveData<Result<String>> = agreementResult

    private val miniCodeResult = MediatorLiveData<Result<String>>()

    val miniCodeLiveData: LiveData<Result<String>> = miniCodeResult

    fun sendFeedback(content: String) {
        val resultLiveData = dataSource.sendFeedback(content)
        // The source is removed inside its first callback, so only one value per request is
        // forwarded and the repository LiveData is no longer observed. Calls made before a result
        // arrives each add their own source.
        feedbackResult.addSource(resultLiveData) { result ->
            feedbackResult.removeSource(resultLiveData)
            feedbackResult.value = result
        }
    }

    fun loadAgreement(type: Int) {
        val resultLiveData = dataSource.getAgreement(type)
        agreementResult.addSource(resultLiveData) { result ->
            agreementResult.removeSource(resultLiveData)
            agreementResult.value = result
        }
    }

    fun loadMiniCode(formData: ArrayMap<String, Any>) {
        val resultLiveData = dataSource.getMiniCode(formData)
        miniCodeResult.addSource(resultLiveData) { result ->
            miniCodeResult.removeSource(resultLiveData)
            miniCodeResult.value = result
        }
    }

    override fun onCleared() {
        super.onCleared()
        dataSource.getDisposables().clear()
    }
}
