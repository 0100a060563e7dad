/*
 * Runs the shopping cart screen's server calls and keeps the price total, publishing each outcome
 * through its own LiveData. Each request method takes a LiveData from the repository, attaches it
 * to a MediatorLiveData as a one-shot source and forwards the first result. The UI can therefore
 * observe the same objects while every call makes a fresh request. The adapter calls
 * calculateTotal whenever selections or quantities change.
 */
package com.rc.ksb.ui.shoppingcart

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.rc.common.bean.Result
import com.rc.ksb.bean.ShoppingCartBean.Cart
import com.rc.ksb.ui.shoppingcart.adapter.ShoppingCartAdapter
import unnamed.RequestRepository
import java.math.BigDecimal

class ShoppingCartViewModel(private val dataSource: RequestRepository) : ViewModel() {

    private val loadResult = MediatorLiveData<Result<String>>()
    fun getLoadResult(): LiveData<Result<String>> {
        return loadResult
    }

    private val changeAmountResult = MediatorLiveData<Result<String>>()
    fun getChangeAmountResult(): LiveData<Result<String>> {
        return changeAmountResult
    }

    private val totalPrice = MediatorLiveData<Double>()
    fun getTotalPrice(): LiveData<Double> {
        return totalPrice
    }

    /**
     * Sums amount × unit price over checked goods rows only, using BigDecimal so cents do not
     * drift; e.g. 3 of a 19.9 item plus 1 of a 5 item gives 59.7 + 5 = 64.7. Rows of other types
     * are skipped, and an empty or all-unchecked list posts 0.0. Any row typed TYPE_GOODS must be
     * a Cart or the cast throws.
     */
    fun calculateTotal(dataList: List<MultiItemEntity>) {
        var price = BigDecimal(0)
        for (entity in dataList) {
            if (entity.itemType == ShoppingCartAdapter.TYPE_GOODS) {
                val cart = entity as Cart
                if (cart.isChecked) {
                    // Building the BigDecimal from the price's text keeps the digits as written
                    // instead of a binary floating-point expansion.
                    price = price.add(BigDecimal.valueOf(cart.amount.toLong())
                        .multiply(BigDecimal(cart.goods.price.toString())))
                }
            }
        }
        // Setting value must happen on the main thread; the adapter calls this from binding and
        // click handlers, which run there.
        totalPrice.value = price.toDouble()
    }

    private val deleteResult = MediatorLiveData<Result<String>>()
    fun getDeleteResult(): LiveData<Result<String>> {
        return deleteResult
    }

    private val confirmOrderResult = MediatorLiveData<Result<String>>()
    fun getConfirmOrderResult(): LiveData<Result<String>> {
        return confirmOrderResult
    }

    private val recommendGoodsResult = MediatorLiveData<Result<String>>()
    fun getRecommendGoodsResult(): LiveData<Result<String>> {
        return recommendGoodsResult
    }

    override fun onCleared() {
        super.onCleared()
        // Empties the repository's disposables container when this ViewModel is destroyed, so work
        // tracked there stops reporting back.
        dataSource.disposables.clear()
    }

    fun loadCart() {
        dataSource.getCartList().also {
            // The source detaches itself on its first emission, so each call delivers exactly one
            // result and repeated calls do not stack sources on the mediator.
            loadResult.addSource(
                it
            ) { result ->
                loadResult.removeSource(it)
                loadResult.value = result
            }
        }
    }

    fun loadRecommendGoods(map: ArrayMap<String, Any>) {
        dataSource.getRecommendGoods(map).also {
            recommendGoodsResult.addSource(
                it
            ) { result ->
                recommendGoodsResult.removeSource(it)
                recommendGoodsResult.value = result
            }
        }
    }

    fun changeAmount(id: Int, goodsId: Int, amount: Int) {
        dataSource.changeCartNum(id, goodsId, amount).also {
            changeAmountResult.addSource(
                it
            ) { result ->
                changeAmountResult.removeSource(it)
                changeAmountResult.value = result
            }
        }
    }

    fun deleteCarts(carts: List<MultiItemEntity>) {
        // Ids keep the order of the passed rows; every element must be a Cart, and an empty list
        // sends an empty array.
        val ids = IntArray(carts.size)
        for (i in carts.indices) {
            ids[i] = (carts[i] as Cart).id
        }
        dataSource.deleteCarts(ids).also {
            deleteResult.addSource(
                it
            ) { result ->
                deleteResult.removeSource(it)
                deleteResult.value = result
            }
        }
    }

    fun confirmOrder(map: ArrayMap<String, Any>) {
        dataSource.confirmOrder(map).also {
            confirmOrderResult.addSource(
                it
            ) { result ->
                confirmOrderResult.removeSource(it)
                confirmOrderResult.value = result
            }
        }
    }
}
