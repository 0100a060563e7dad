package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

/**
 * The user's collected goods and shops.
 */
class CollectRepository {

    val disposables = CompositeDisposable()

    /** Removes the goods with these ids ("3,7") from the collection. */
    fun cancelCollectGoods(ids: String): MutableLiveData<Result<String>> =
        disposables.load { goodsDisCollect(ArrayMap<String, Any>().apply { put("ids", ids) }) }

    /** Stops following the shops with these ids ("12,40"). */
    fun cancelCollectShop(ids: String): MutableLiveData<Result<String>> =
        disposables.load { storeUnCollect(ArrayMap<String, Any>().apply { put("ids", ids) }) }

    /** The collected goods. */
    fun getGoodsCollectList(): MutableLiveData<Result<String>> = disposables.load { goodsCollectList() }

    /** The followed shops. */
    fun getShopCollectList(): MutableLiveData<Result<String>> = disposables.load { storeCollectList() }
}
