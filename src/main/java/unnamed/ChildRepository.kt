package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

/**
 * Data of a home category tab: its second-level classes and its goods.
 */
class ChildRepository {

    private val disposables = CompositeDisposable()

    fun getDisposables(): CompositeDisposable = disposables

    fun getGoodsList(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { searchGoods(map) }

    fun getSecondaryClasses(pid: Int): MutableLiveData<Result<String>> = disposables.load { categories(pid) }
}
