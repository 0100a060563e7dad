/*
 * fetchMessages runs messages() through load on one shared CompositeDisposable, which
 * getDisposables returns to callers.
 */
package unnamed

import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

/**
 * The system messages.
 */
class MessageRepository {

    private val disposables = CompositeDisposable()

    fun getDisposables(): CompositeDisposable = disposables

    fun fetchMessages(): MutableLiveData<Result<String>> = disposables.load { messages() }
}
