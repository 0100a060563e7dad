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

    fun subscriptions(): CompositeDisposable = disposables

    /** Claims the new-user coupon. */
    fun getDetail(id: Int): MutableLiveData<Result<String>> = disposables.load { updateCoupon(id) }

    /** A page of goods (HomeBean). */
    fun getPage(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { searchGoods(map) }

    /** The home index (banners, categories, specials, nav items). */
    fun getBanner(): MutableLiveData<Result<String>> = disposables.load { index() }

    /** Goods of an index item, optionally of one class. */
    fun getFilter(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { indexItemGoodsList(map) }

    /** Classes of an index item. */
    fun getCategory(id: Int): MutableLiveData<Result<String>> = disposables.load { indexItemCategories(id) }

    /** Mall specials of one goods class (0 = all). */
    fun getShop(gcId: Int): MutableLiveData<Result<String>> = disposables.load { goodsSpecials(gcId) }

    /** The goods classes shown as mall tabs. */
    fun getCoupon(): MutableLiveData<Result<String>> = disposables.load { classList() }
}
