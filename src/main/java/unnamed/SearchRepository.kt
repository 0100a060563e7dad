/*
 * Each public call sends one request through load on the shared CompositeDisposable that
 * getDisposables returns, and hands back a LiveData of Result<String>.
 */
package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

/**
 * Data of the search screens: history, suggestions and results.
 */
class SearchRepository {

    private val disposables = CompositeDisposable()

    fun getDisposables(): CompositeDisposable = disposables

    /** The search history. */
    fun getSearchLog(): MutableLiveData<Result<String>> = disposables.load { searchLog() }

    /**
     * The typed keyword goes to searchRecommend as is.
     */
    fun getSuggestions(keyword: String): MutableLiveData<Result<String>> = disposables.load { searchRecommend(keyword) }

    /**
     * The map of search parameters is passed unchanged to searchGoods.
     */
    fun search(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { searchGoods(map) }

    /** Clears the search history. */
    fun deleteSearchLog(): MutableLiveData<Result<String>> = disposables.load { delSearchLog() }
}
