package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

/**
 * Data of the home "hot" page and of the index-item / mall-special tabs.
 */
class HotRepository {

    private val disposables = CompositeDisposable()

    fun getDisposables(): CompositeDisposable = disposables

    /** Claims the new-user coupon. */
    fun claimCoupon(id: Int): MutableLiveData<Result<String>> = disposables.load { updateCoupon(id) }

    /** A page of goods (HomeBean). */
    fun getGoodsPage(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { searchGoods(map) }

    /** The home index (banners, categories, specials, nav items). */
    fun getIndex(): MutableLiveData<Result<String>> = disposables.load { index() }

    /** Goods of an index item, optionally of one class. */
    fun getIndexItemGoods(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { indexItemGoodsList(map) }

    /** Classes of an index item. */
    fun getIndexItemCategories(id: Int): MutableLiveData<Result<String>> = disposables.load { indexItemCategories(id) }

    /** Mall specials of one goods class (0 = all). */
    fun getGoodsSpecials(gcId: Int): MutableLiveData<Result<String>> = disposables.load { goodsSpecials(gcId) }

    /** The goods classes shown as mall tabs. */
    fun getGoodsClasses(): MutableLiveData<Result<String>> = disposables.load { classList() }
}
