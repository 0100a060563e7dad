package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

/**
 * Data of the settings screens: agreements, feedback and the share code.
 */
class SettingRepository {

    private val disposables = CompositeDisposable()

    fun getDisposables(): CompositeDisposable = disposables

    /** Sends the feedback text. */
    fun sendFeedback(content: String): MutableLiveData<Result<String>> =
        disposables.load { feedback(ArrayMap<String, Any>().apply { put("content", content) }) }

    /** The agreement of this type (1 user agreement, 2 privacy). */
    fun getAgreement(type: Int): MutableLiveData<Result<String>> = disposables.load { userAgreement(type) }

    /** The mini-program code picture to share. */
    fun getMiniCode(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { getMiniCode(map) }
}
