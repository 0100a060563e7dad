/*
 * Loads and cancels the user's collected goods and shops and publishes each result as a
 * JSON-string `Result`. Each method asks the repository for a new `LiveData`, attaches it to the
 * matching private `MediatorLiveData`, and on its first emission detaches it and republishes the
 * value. Views observe only the read-only public properties. Calls that overlap each add their own
 * source, so results arrive in whatever order the repository emits them. `onCleared` disposes the
 * repository's disposables, so no request should be made after the model is cleared.
 */
package com.rc.ksb.ui.user.collect

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result

import unnamed.CollectRepository

class CollectViewModel(private val dataSource: CollectRepository) : ViewModel() {
    /**
     * Each private mediator is paired with a public `LiveData` getter, so only this class can push
     * values into it.
     */
    private val goodsCollectListResult = MediatorLiveData<Result<String>>()
    val goodsCollectListData: LiveData<Result<String>>
        get() = goodsCollectListResult

    private val cancelCollectGoodsResult = MediatorLiveData<Result<String>>()
    val cancelCollectGoodsData: LiveData<Result<String>>
        get() = cancelCollectGoodsResult

    private val shopCollectListResult = MediatorLiveData<Result<String>>()
    val shopCollectListData: LiveData<Result<String>>
        get() = shopCollectListResult

    private val cancelCollectShopResult = MediatorLiveData<Result<String>>()
    val cancelCollectShopData: LiveData<Result<String>>
        get() = cancelCollectShopResult

    /**
     * The source is removed inside its own observer, so only its first emission is forwarded and
     * the mediator keeps no link to finished requests.
     */
    fun cancelCollectGoods(ids: String) {
        val source = dataSource.cancelCollectGoods(ids)
        cancelCollectGoodsResult.addSource(source) {
            cancelCollectGoodsResult.removeSource(source)
            cancelCollectGoodsResult.value = it
        }
    }
    fun cancelCollectShop(ids: String) {
        val source = dataSource.cancelCollectShop(ids)
        cancelCollectShopResult.addSource(source) {
            cancelCollectShopResult.removeSource(source)
            cancelCollectShopResult.value = it
        }
    }

    /**
     * Every call adds a fresh source, so a reload is just a second call; the old result stays in
     * the mediator until the new one arrives.
     */
    fun loadGoodsCollectList() {
        val source = dataSource.getGoodsCollectList()
        goodsCollectListResult.addSource(source) {
            goodsCollectListResult.removeSource(source)
            goodsCollectListResult.value = it
        }
    }
    fun loadShopCollectList() {
        val source = dataSource.getShopCollectList()
        shopCollectListResult.addSource(source) {
            shopCollectListResult.removeSource(source)
            shopCollectListResult.value = it
        }
    }

    /**
     * Disposes the repository's disposables when this model is cleared, stopping the subscriptions
     * held there.
     */
    override fun onCleared() {
        super.onCleared()
        this.dataSource.disposables.dispose()
    }
}
