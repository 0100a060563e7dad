/*
 * Turns the repository's per-call LiveData into five long-lived result streams that the address
 * screen observes. Each action method gets a new MutableLiveData from OrderRepository and attaches
 * it to the matching MediatorLiveData. On its first value, the mediator detaches that source and
 * republishes the value. The activity therefore subscribes once, while each request delivers one
 * result.
 */
package com.rc.ksb.ui.address

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.rc.common.bean.Result
import unnamed.OrderRepository

class AddressViewModel(val dataSource: OrderRepository): ViewModel() {

    /**
     * Holds the latest list result. Because LiveData keeps its last value, an observer that
     * subscribes again, as after rotation, receives that value at once.
     */
    private val listResult = MediatorLiveData<Result<String>>()

    private val addResult = MediatorLiveData<Result<String>>()

    private val updateResult = MediatorLiveData<Result<String>>()

    private val deleteResult = MediatorLiveData<Result<String>>()

    private val defaultResult = MediatorLiveData<Result<String>>()

    fun getAddResult(): LiveData<Result<String>> {
        return addResult
    }

    fun addAddress(map: ArrayMap<String, Any>) {
        var liveData: MutableLiveData<Result<String>> = dataSource.addAddress(map)
        // Removing the source inside the callback means only the first value from this request's
        // LiveData is forwarded, and later emissions on it are ignored.
        addResult.addSource(liveData) { result ->
            addResult.removeSource(liveData)
            addResult.value = result
        }
    }

    fun getListResult(): LiveData<Result<String>> {
        return listResult
    }

    fun loadList() {
        // Two calls made before the first result arrives attach two sources, and each forwards its
        // own first value, so the list observer may run twice.
        var liveData: MutableLiveData<Result<String>> = dataSource.getAddressList()
        listResult.addSource(liveData) { result ->
            listResult.removeSource(liveData)
            listResult.value = result
        }
    }

    fun getDefaultResult(): LiveData<Result<String>> {
        return defaultResult
    }

    fun setDefaultAddress(id: Int) {
        var liveData: MutableLiveData<Result<String>> = dataSource.setDefaultAddress(id)
        defaultResult.addSource(liveData) { result ->
            defaultResult.removeSource(liveData)
            defaultResult.value = result
        }
    }

    fun getDeleteResult(): LiveData<Result<String>> {
        return deleteResult
    }

    fun deleteAddress(id: Int) {
        var liveData: MutableLiveData<Result<String>> = dataSource.deleteAddress(id)
        deleteResult.addSource(liveData) { result ->
            deleteResult.removeSource(liveData)
            deleteResult.value = result
        }
    }

    fun getUpdateResult(): LiveData<Result<String>> {
        return updateResult
    }

    fun updateAddress(map: ArrayMap<String, Any>) {
        var liveData: MutableLiveData<Result<String>> = dataSource.editAddress(map)
        updateResult.addSource(liveData) { result ->
            updateResult.removeSource(liveData)
            updateResult.value = result
        }
    }

    /**
     * Calls dispose() on the repository's disposables when this ViewModel is cleared, tying that step to
     * the ViewModel's lifetime rather than the activity's.
     */
    public override fun onCleared() {
        super.onCleared()
        dataSource.disposables.dispose()
    }
}
