package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

/**
 * Data of the shop page and the shop ranking.
 */
class ShopRepository {

    private val disposables = CompositeDisposable()

    fun getDisposables(): CompositeDisposable = disposables

    /** Stops following the shops with these ids. */
    fun cancelCollectShop(ids: String): MutableLiveData<Result<String>> =
        disposables.load { storeUnCollect(ArrayMap<String, Any>().apply { put("ids", ids) }) }

    /** Claims a shop coupon. */
    fun claimCoupon(couponId: Int): MutableLiveData<Result<String>> = disposables.load { updateCoupon(couponId) }

    /** Follows a shop. */
    fun collectShop(shopId: Int): MutableLiveData<Result<String>> = disposables.load { collectStore(shopId) }

    /** A page of a shop's goods. */
    fun getShopGoods(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { searchGoods(map) }

    /** The shop classes. */
    fun getShopClasses(): MutableLiveData<Result<String>> = disposables.load { storeClassList() }

    /** A shop's coupons (first 20). */
    fun getShopCoupons(shopId: Int): MutableLiveData<Result<String>> = disposables.load {
        coupons(ArrayMap<String, Any>().apply {
            put("store_id", shopId)
            put("page", 1)
            put("pageSize", 20)
        })
    }

    fun loadShopDetail(id: Int): MutableLiveData<Result<String>> = disposables.load { getStore(id) }

    /** The shop ranking list. */
    fun getShopRanking(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { stores(map) }
}
