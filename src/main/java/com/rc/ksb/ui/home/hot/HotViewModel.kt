package com.rc.ksb.ui.home.hot

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.HotRepository

/*
* Each load call forwards a single result from the data source into its mediator,
* then detaches that source again.
*/
class HotViewModel(val dataSource: HotRepository) : ViewModel() {

    /**
     * Each mediator is exposed only as read-only LiveData, so values are set only from inside this
     * ViewModel.
     */
    private val pageSource = MediatorLiveData<Result<String>>()
    val pageData: LiveData<Result<String>> get() = pageSource

    private val bannerSource = MediatorLiveData<Result<String>>()
    val bannerData: LiveData<Result<String>> get() = bannerSource

    private val detailSource = MediatorLiveData<Result<String>>()
    val detailData: LiveData<Result<String>> get() = detailSource

    private val categorySource = MediatorLiveData<Result<String>>()
    val categoryData: LiveData<Result<String>> get() = categorySource

    private val filterSource = MediatorLiveData<Result<String>>()
    val filterData: LiveData<Result<String>> get() = filterSource

    private val couponSource = MediatorLiveData<Result<String>>()
    val couponData: LiveData<Result<String>> get() = couponSource

    private val shopSource = MediatorLiveData<Result<String>>()
    val shopData: LiveData<Result<String>> get() = shopSource

    /**
     * A null id returns without starting a request, so detailData keeps its previous value.
     */
    fun loadDetail(id: Int?) {
        if (id == null) {
            return
        }
        val data = dataSource.getDetail(id)
        detailSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                // A MediatorLiveData observes its sources only while it has active observers. A
                // load started with nothing observing stays attached until something observes.
                detailSource.removeSource(data)
                detailSource.value = t
            }

        })
    }

    fun loadPage(page: Int) {
        val params = ArrayMap<String, Any>()
        params["page"] = page
        // Page size is fixed at 10. The page number is passed through unchanged.
        params["pageSize"] = 10
        val data = dataSource.getPage(params)
        pageSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                pageSource.removeSource(data)
                pageSource.value = t
            }
        })
    }

    fun loadBanner() {
        val data = dataSource.getBanner()
        bannerSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                bannerSource.removeSource(data)
                bannerSource.value = t
            }
        })
    }

    /**
     * The caller's map goes to the repository as given.
     */
    fun loadFilter(params: ArrayMap<String, Any>) {
        val data = dataSource.getFilter(params)
        filterSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                filterSource.removeSource(data)
                filterSource.value = t
            }

        })
    }

    /**
     * Clears the repository's subscription set when the ViewModel is destroyed. Sources still
     * attached to the mediators are left alone.
     */
    override fun onCleared() {
        super.onCleared()
        dataSource.subscriptions().clear()
    }

    fun loadCategory(categoryId: Int) {
        val data = dataSource.getCategory(categoryId)
        categorySource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                categorySource.removeSource(data)
                categorySource.value = t
            }
        })
    }

    fun loadShop(shopId: Int) {
        val data = dataSource.getShop(shopId)
        shopSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                shopSource.removeSource(data)
                shopSource.value = t
            }

        })
    }

    fun loadCoupon() {
        val data = dataSource.getCoupon()
        couponSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                couponSource.removeSource(data)
                couponSource.value = t
            }

        })
    }
}
