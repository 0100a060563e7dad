/*
 * Holds the account screens' state: a 59-second resend countdown for SMS codes, a phone-number
 * validity flag, and one result stream per account request such as login, registration, phone
 * binding, logout and account cancellation. Each request method asks AccountRepository for a
 * LiveData and forwards its first value into a private MediatorLiveData, which is exposed
 * read-only to the UI. sendCode starts the shared countdown before asking for the code, and
 * cancelCountDown stops it and restores the ready state. When the ViewModel is cleared, the
 * repository's disposables are cleared.
 */
package com.rc.ksb.ui.account

import android.os.CountDownTimer

import androidx.collection.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.rc.common.bean.Result
import com.rc.ksb.bean.ButtonState
import com.rc.ksb.bean.CodeState

import unnamed.AccountRepository
import unnamed.PhoneValidator

/**
 * 账户相关的ViewModel（支持依赖注入）
 */
class AccountViewModel(
    private val repository: AccountRepository
) : ViewModel() {

    /**
     * Holds the countdown label and whether the resend button may be used; it is written on every
     * tick and again on finish.
     */
    private val mutableCodeState = MutableLiveData<CodeState>()
    val codeState: LiveData<CodeState> = mutableCodeState

    fun createCountDownTimer(): CountDownTimer {
        // Runs for 59 s with one tick per second; the first tick arrives at start with about 59000
        // ms left, so the label begins near 59S.
        return object : CountDownTimer(59000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                val buffer = StringBuffer()
                // Whole seconds left, e.g. 58999 ms gives 58; the % 60 leaves any value under 60
                // unchanged, so it never alters a count from this 59 s timer.
                val second = millisUntilFinished / 1000 % 60
                if (second >= 10) {
                    val text = buffer.append(second.toString()).append("S")
                        .append("后重新获取")
                        .toString()
                    mutableCodeState.value = CodeState(text, false)
                } else {
                    // Single digits are padded, so 5400 ms shows as 05S后重新获取 and the label keeps
                    // two digits.
                    val text = buffer.append("0").append(second.toString()).append("S")
                        .append("后重新获取")
                        .toString()
                    mutableCodeState.value = CodeState(text, false)
                }
            }

            override fun onFinish() {
                // Only isValid is set, so the text falls back to CodeState's default value.
                mutableCodeState.value = CodeState(isValid = true)
            }
        }
    }

    /**
     * One timer per ViewModel, shared by startCountDown, cancelCountDown and sendCode.
     */
    private val countDownTimer: CountDownTimer = createCountDownTimer()
    private val mutableButtonState = MutableLiveData<ButtonState>()
    val buttonState: LiveData<ButtonState> = mutableButtonState

    // 登录结果
    private val loginByCodeResult = MediatorLiveData<Result<String>>()

    // 更换手机号结果
    private val changePhoneResult = MediatorLiveData<Result<String>>()

    // 微信账号绑定手机号结果
    private val bindPhoneWithTokenResult = MediatorLiveData<Result<String>>()

    // 重置密码结果
    private val resetPasswordResult = MediatorLiveData<Result<String>>()

    // 验证码校验结果
    private val verifyCodeResult = MediatorLiveData<Result<String>>()

    // 退出登录结果
    private val logoutResult = MediatorLiveData<Result<String>>()

    // 验证码结果
    private val sendCodeResult = MediatorLiveData<Result<String>>()

    // 登录结果
    val loginByCodeResultLive: LiveData<Result<String>> = loginByCodeResult

    // 更换手机号结果
    val changePhoneResultLive: LiveData<Result<String>> = changePhoneResult

    // 微信账号绑定手机号结果
    val bindPhoneWithTokenResultLive: LiveData<Result<String>> = bindPhoneWithTokenResult

    // 重置密码结果
    val resetPasswordResultLive: LiveData<Result<String>> = resetPasswordResult

    // 验证码校验结果
    val verifyCodeResultLive: LiveData<Result<String>> = verifyCodeResult

    // 退出登录结果
    val logoutResultLive: LiveData<Result<String>> = logoutResult

    // 验证码结果
    val sendCodeResultLive: LiveData<Result<String>> = sendCodeResult

    /**
     * The checkStatus and bindPhone results follow the same split as the streams above: a private
     * mediator behind a public LiveData.
     */
    private val checkStatusResult = MediatorLiveData<Result<String>>()
    val checkStatusResultLive: LiveData<Result<String>> = checkStatusResult

    private val bindPhoneResult = MediatorLiveData<Result<String>>()
    val bindPhoneResultLive: LiveData<Result<String>> = bindPhoneResult

    // 协议内容结果
    private val agreement = MediatorLiveData<Result<String>>()
    val agreementResult: LiveData<Result<String>> = agreement

    // IM注册结果
    private val registerImResult = MediatorLiveData<Result<String>>()
    val imResult: LiveData<Result<String>> = registerImResult

    // 微信登录结果
    private val wxLogin = MediatorLiveData<Result<String>>()
    val wxLoginResult: LiveData<Result<String>> = wxLogin

    // 注册结果
    private val register = MediatorLiveData<Result<String>>()
    val registerResult: LiveData<Result<String>> = register

    // 注销账户结果
    private val cancelAccount = MediatorLiveData<Result<String>>()
    val cancelResult: LiveData<Result<String>> = cancelAccount

    /**
     * 验证手机号
     */
    fun validatePhone(phone: String) {
        // The error text is always set; the boolean from PhoneValidator tells the UI whether the
        // number is usable.
        mutableButtonState.value =
                ButtonState("输入的手机号有误", PhoneValidator.isValidPhone(phone))
    }

    /**
     * 登录
     */
    fun loginByCode(mobile: String, code: String) {
        val liveData = repository.loginByCode(mobile, code)
        // Removing the source on its first value forwards one result per call, and later emissions
        // of that LiveData no longer reach observers; every request method below uses the same
        // pattern. MediatorLiveData only listens to its sources while it has active observers, so
        // the result arrives once the UI is observing loginByCodeResultLive.
        loginByCodeResult.addSource(liveData) {
            loginByCodeResult.removeSource(liveData)
            loginByCodeResult.value = it
        }
    }

    /**
     * 绑定手机号
     */
    fun bindPhone(phone: String, code: String) {
        val map = ArrayMap<String, Any>()
        map["mobile"] = phone
        map["code"] = code
        val liveData = repository.bindPhone(map)
        bindPhoneResult.addSource(liveData) {
            bindPhoneResult.removeSource(liveData)
            bindPhoneResult.value = it
        }
    }

    fun checkStatus(mobile: Int) {
        val liveData = repository.checkStatus(mobile)
        checkStatusResult.addSource(liveData) {
            checkStatusResult.removeSource(liveData)
            checkStatusResult.value = it
        }
    }

    /**
     * 开启定时器
     */
    fun startCountDown() {
        countDownTimer.start()
    }

    /**
     * 关闭定时器
     */
    fun cancelCountDown() {
        countDownTimer.cancel()
        // CountDownTimer.cancel does not call onFinish, so calling it by hand pushes the ready
        // CodeState to observers at once.
        countDownTimer.onFinish()
    }

    /**
     * 更换手机号
     */
    fun changePhone(map: ArrayMap<String, Any>) {
        // bindPhone and resetPassword build their mobile/code map themselves, while changePhone
        // and bindPhoneWithToken take a map prepared by the caller.
        val liveData = repository.changePhone(map)
        changePhoneResult.addSource(liveData) {
            changePhoneResult.removeSource(liveData)
            changePhoneResult.value = it
        }
    }

    /**
     * 微信账号绑定手机号
     */
    fun bindPhoneWithToken(map: ArrayMap<String, Any>, token: String) {
        val liveData = repository.bindPhoneWithToken(map, token)
        bindPhoneWithTokenResult.addSource(liveData) {
            bindPhoneWithTokenResult.removeSource(liveData)
            bindPhoneWithTokenResult.value = it
        }
    }

    /**
     * 重置密码
     */
    fun resetPassword(mobile: String, code: String) {
        val map = ArrayMap<String, Any>()
        map["mobile"] = mobile
        map["code"] = code
        val liveData = repository.resetPassword(map)
        resetPasswordResult.addSource(liveData) {
            resetPasswordResult.removeSource(liveData)
            resetPasswordResult.value = it
        }
    }

    /**
     * 退出登录
     */
    fun logout(userId: Int) {
        val liveData = repository.logout(userId)
        logoutResult.addSource(liveData) {
            logoutResult.removeSource(liveData)
            logoutResult.value = it
        }
    }

    /**
     * 验证码校验
     */
    fun verifyCode(smsToken: String) {
        val liveData = repository.verifyCode(smsToken)
        verifyCodeResult.addSource(liveData) {
            verifyCodeResult.removeSource(liveData)
            verifyCodeResult.value = it
        }
    }

    /**
     * 发送验证码
     */
    fun sendCode(mobile: String) {
        // The countdown starts before the request is made and runs whatever the request returns,
        // so the code state stays invalid for the full wait even if sending fails.
        startCountDown()
        val liveData = repository.sendCode(mobile)
        sendCodeResult.addSource(liveData) {
            sendCodeResult.removeSource(liveData)
            sendCodeResult.value = it
        }
    }

    /**
     * 协议内容，type 1 用户协议，2 隐私协议
     */
    fun loadAgreement(type: Int) {
        val liveData = repository.loadAgreement(type)
        agreement.addSource(liveData) {
            agreement.removeSource(liveData)
            agreement.value = it
        }
    }

    /**
     * 注册IM账号
     */
    fun registerIm(userId: Int) {
        val liveData = repository.registerIm(userId)
        registerImResult.addSource(liveData) {
            registerImResult.removeSource(liveData)
            registerImResult.value = it
        }
    }

    /**
     * 微信登录
     */
    fun wxLogin(code: String) {
        val liveData = repository.wxLogin(code)
        wxLogin.addSource(liveData) {
            wxLogin.removeSource(liveData)
            wxLogin.value = it
        }
    }

    /**
     * 注册
     */
    fun register(mobile: String, code: String) {
        val liveData = repository.register(mobile, code)
        register.addSource(liveData) {
            register.removeSource(liveData)
            register.value = it
        }
    }

    /**
     * 注销账户
     */
    fun cancelAccount(mobile: String, code: String) {
        val liveData = repository.cancelAccount(mobile, code)
        cancelAccount.addSource(liveData) {
            cancelAccount.removeSource(liveData)
            cancelAccount.value = it
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Clears the repository's disposables when the ViewModel is destroyed.
        repository.getDisposables().clear()
    }
}
