/*
 * Holds seven independent request channels for the hot home tab, each a private MediatorLiveData
 * exposed read-only through a LiveData getter. A UI calls a load or claim method, which asks
 * HotRepository for a LiveData, attaches it to the matching mediator, and lets observers of the
 * public property see the forwarded Result. The channels share nothing except the repository,
 * whose disposables are cleared in onCleared. A MediatorLiveData observes its sources only while
 * it is itself active, so results reach the mediator only while the public LiveData has an active
 * observer; observe before calling a loader.
 */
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
     * Only this class can write to it; the getter below exposes it as LiveData, so observers
     * cannot post values. The same pattern repeats for the other six pairs.
     */
    private val pageSource = MediatorLiveData<Result<String>>()
    val pageData: LiveData<Result<String>> get() = pageSource

    private val indexSource = MediatorLiveData<Result<String>>()
    val indexData: LiveData<Result<String>> get() = indexSource

    private val newcomerCouponSource = MediatorLiveData<Result<String>>()
    val newcomerCouponData: LiveData<Result<String>> get() = newcomerCouponSource

    private val categorySource = MediatorLiveData<Result<String>>()
    val categoryData: LiveData<Result<String>> get() = categorySource

    private val filterSource = MediatorLiveData<Result<String>>()
    val filterData: LiveData<Result<String>> get() = filterSource

    private val goodsClassesSource = MediatorLiveData<Result<String>>()
    val goodsClassesData: LiveData<Result<String>> get() = goodsClassesSource

    private val goodsSpecialsSource = MediatorLiveData<Result<String>>()
    val goodsSpecialsData: LiveData<Result<String>> get() = goodsSpecialsSource

    /**
     * A null id returns without starting a request, so newcomerCouponData keeps its previous value.
     */
    fun claimNewcomerCoupon(id: Int?) {
        if (id == null) {
            return
        }
        val data = dataSource.claimCoupon(id)
        newcomerCouponSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                // Removal happens inside the callback, so once it has delivered, the mediator
                // keeps no reference to this request's LiveData.
                newcomerCouponSource.removeSource(data)
                newcomerCouponSource.value = t
            }

        })
    }

    fun loadPage(page: Int) {
        // Page size is fixed at 10, so loadPage(3) sends {page=3, pageSize=10}. Each call builds
        // its own ArrayMap, so separate page requests never share parameters.
        val params = ArrayMap<String, Any>()
        params["page"] = page
        params["pageSize"] = 10
        val data = dataSource.getGoodsPage(params)
        pageSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                pageSource.removeSource(data)
                pageSource.value = t
            }
        })
    }

    fun loadIndex() {
        val data = dataSource.getIndex()
        indexSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                indexSource.removeSource(data)
                indexSource.value = t
            }
        })
    }

    fun loadFilter(params: ArrayMap<String, Any>) {
        val data = dataSource.getIndexItemGoods(params)
        filterSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                filterSource.removeSource(data)
                filterSource.value = t
            }

        })
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing the collection returned by getDisposables ties the repository's tracked work to
        // this ViewModel's lifetime. The repository comes in through the constructor, so any other
        // holder of the same instance loses its tracked work as well.
        dataSource.getDisposables().clear()
    }

    fun loadCategory(categoryId: Int) {
        val data = dataSource.getIndexItemCategories(categoryId)
        categorySource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                categorySource.removeSource(data)
                categorySource.value = t
            }
        })
    }

    fun loadGoodsSpecials(classId: Int) {
        val data = dataSource.getGoodsSpecials(classId)
        goodsSpecialsSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                goodsSpecialsSource.removeSource(data)
                goodsSpecialsSource.value = t
            }

        })
    }

    fun loadGoodsClasses() {
        val data = dataSource.getGoodsClasses()
        goodsClassesSource.addSource(data, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                goodsClassesSource.removeSource(data)
                goodsClassesSource.value = t
            }

        })
    }
}
