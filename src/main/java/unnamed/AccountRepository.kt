package unnamed

import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import com.rc.common.bean.Result
import io.reactivex.disposables.CompositeDisposable

/**
 * Account calls: SMS code, login, register, WeChat login, phone binding, agreements and account
 * cancellation.
 */
class AccountRepository {

    private val disposables = CompositeDisposable()

    fun getDisposables(): CompositeDisposable = disposables

    fun sendCode(mobile: String): MutableLiveData<Result<String>> = disposables.load { getTextMessage(mobile) }

    fun loginByCode(mobile: String, code: String): MutableLiveData<Result<String>> = disposables.load { login(mobile, code) }

    fun register(mobile: String, code: String): MutableLiveData<Result<String>> =
        disposables.load { register(mobileAndCode(mobile, code)) }

    fun wxLogin(code: String): MutableLiveData<Result<String>> = disposables.load { weChatLogin(code) }

    /** The agreement of this type (1 user agreement, 2 privacy). */
    fun loadAgreement(type: Int): MutableLiveData<Result<String>> = disposables.load { userAgreement(type) }

    /** Completes a new user's registration; the answer carries the IM account (im_name, im_password). */
    fun registerIm(userId: Int): MutableLiveData<Result<String>> =
        disposables.load { userInfo(ArrayMap<String, Any>().apply { put("id", userId) }) }

    /** Cancels the account of this phone, confirmed by its SMS code. */
    fun cancelAccount(mobile: String, code: String): MutableLiveData<Result<String>> =
        disposables.load { cancel(mobileAndCode(mobile, code)) }

    /** Changes the account's phone ({mobile, code}). */
    fun changePhone(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { modifyPhone(map) }

    /** Binds a phone to a WeChat account, authorised by the token the WeChat login gave. */
    fun bindPhoneWithToken(map: ArrayMap<String, Any>, token: String): MutableLiveData<Result<String>> =
        disposables.load { bindPhone(map, token) }

    /** Binds a phone to the logged-in account. */
    fun bindPhone(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { bindPhone(map, null) }

    /** The logged-in account's state (an expired session answers with a re-login). */
    fun checkStatus(mobile: Int): MutableLiveData<Result<String>> = disposables.load { userCenter() }

    fun resetPassword(map: ArrayMap<String, Any>): MutableLiveData<Result<String>> = disposables.load { modifyPhone(map) }

    /** Deregisters the user. */
    fun logout(userId: Int): MutableLiveData<Result<String>> = disposables.load { registerUser(userId) }

    fun verifyCode(smsToken: String): MutableLiveData<Result<String>> = disposables.load { userCenter() }

    private fun mobileAndCode(mobile: String, code: String) = ArrayMap<String, Any>().apply {
        put("mobile", mobile)
        put("code", code)
    }
}
