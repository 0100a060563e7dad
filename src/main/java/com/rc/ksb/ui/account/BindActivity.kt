/*
 * Lets the user bind a phone number to an account, or replace it when the screen is started with a
 * "text" extra. Each edit of the phone field goes to the view model for validation, and the
 * resulting buttonState enables the confirm button. The code button asks for an SMS code, and
 * codeState drives that button's label and enabled state. Confirm sends either a phone-change or a
 * token-based bind request. The result observers then clear the task and continue either to
 * AccountActivity or, after an IM login, to MainActivity.
 */
package com.rc.ksb.ui.account

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.api.BasicCallback
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.aop.SingleClick
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.BuildConfig
import com.rc.ksb.MainActivity
import com.rc.ksb.R
import com.rc.ksb.bean.ButtonState
import com.rc.ksb.bean.CodeState
import com.rc.ksb.factory.ViewModelFactory
import kotlinx.android.synthetic.main.activity_bind.*
import org.json.JSONObject
import unnamed.CacheManager
import unnamed.Logger
import unnamed.UserManager

class BindActivity : BaseActivity(), View.OnClickListener {

    lateinit var viewModel: AccountViewModel
    lateinit var loadingView: LoadingPopupView
    /**
     * A non-empty value switches the screen into update mode: it labels tv_jump, changes the title
     * and routes confirm to changePhone. An empty value hides tv_jump and routes confirm to
     * bindPhoneWithToken.
     */
    private var jumpText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind)
        viewModel =
            ViewModelProviders.of(this, ViewModelFactory()).get(AccountViewModel::class.java)
        // Created once and shown before each confirm request; both request observers dismiss it
        // whatever the result.
        loadingView = XPopup.Builder(this).asLoading()
        intent.extras?.let {
            // A missing extras bundle or a missing key leaves jumpText empty, so the screen stays
            // in bind mode.
            jumpText = it.getString("text", "")
        }
        initViews()
    }

    private fun initViews() {
        tv_jump.setOnClickListener(this)
        btn_confirm.setOnClickListener(this)
        btn_code.setOnClickListener(this)
        et_phone.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            ll_phone.isSelected = hasFocus
        }
        et_code.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            ll_code.isSelected = hasFocus
        }
        // Every edit re-validates the full phone text; the verdict comes back through buttonState,
        // not as a return value.
        addTextWatcher(et_phone) {
            viewModel.validatePhone(it)
        }
        if (!TextUtils.isEmpty(jumpText)) {
            tv_jump.text = jumpText
            tv_title.text = "更新手机号"
        } else {
            // INVISIBLE rather than GONE keeps the link's layout space.
            tv_jump.visibility = View.INVISIBLE
        }
        observeViewModel()
    }

    @SingleClick
    override fun onClick(v: View) {
        when (v.id) {
            // The confirm button's enabled flag is reused as the phone-validity check, because the
            // buttonState observer sets it from isDataValid.
            R.id.btn_code ->
                if (btn_confirm.isEnabled) {
                    viewModel.sendCode(et_phone.text.toString())
                } else {
                    showToast("请您输入有效的手机号")
                }
            R.id.btn_confirm -> {
                val phone = et_phone.text.toString()
                val code = et_code.text.toString()

                val params = ArrayMap<String, Any>()
                params["mobile"] = phone
                params["code"] = code

                if (!TextUtils.isEmpty(jumpText)) {
                    loadingView.show()
                    viewModel.changePhone(params)
                } else {
                    // In bind mode the request also carries socialite_id, and the stored token is
                    // passed separately; token!! throws if UserManager returns null.
                    val socialiteId = UserManager.getInstance().getInt("socialite_id")
                    val token = UserManager.getInstance().getString("token")
                    params["socialite_id"] = socialiteId
                    loadingView.show()
                    viewModel.bindPhoneWithToken(params, token!!)
                }
            }
            R.id.tv_jump -> {
                // Only the exact label "返回" just closes this screen; any other label restarts the
                // task at MainActivity.
                if (jumpText != "返回") {
                    val toMain = Intent(this, MainActivity::class.java)
                    // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to
                    // this screen.
                    toMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(toMain)
                } else {
                    finish()
                }
            }
        }
    }

    private fun observeViewModel() {
        viewModel.codeState.observe(this, Observer {
            btn_code.isEnabled = it.isValid
            // While the state is invalid the button shows it.text; a valid state always replaces that
            // with the fixed label.
            btn_code.text = it.text
            if (it.isValid) {
                btn_code.text = "获取验证码"
            }
        })
        viewModel.buttonState.observe(this, Observer {
            btn_confirm.isEnabled = it.isDataValid
            // An invalid phone puts the error on the field and moves focus there.
            if (!it.isDataValid) {
                et_phone.error = it.error
                et_phone.requestFocus()
            }
        })
        viewModel.sendCodeResultLive.observe(this, Observer {
            if (it is Result.Success) {
                val jsonObj = JSONObject(it.data)
                // The response body is parsed as JSON. A returned code is copied into et_code only
                // when the build type is not "release".
                if (jsonObj.has("code")) {
                    // Fill in the returned code automatically outside release builds
                    if ("release" != BuildConfig.BUILD_TYPE)
                        et_code.setText(jsonObj.optString("code"))
                }
            } else if (it is Result.Failure) {
                showToast(it.msg)
                // Both non-success branches cancel the view model's countdown; only a failure also
                // shows its message.
                viewModel.cancelCountDown()
            } else {
                viewModel.cancelCountDown()
            }
        })
        viewModel.changePhoneResultLive.observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success) {
                showToast("手机号更新成功！请您重新验证！")
                // After a successful change, the cache is cleared and the task restarts at
                // AccountActivity.
                CacheManager.get(cacheDir).clear()
                UserManager.getInstance().setLoggedIn()
                val toLogin = Intent(this, AccountActivity::class.java)
                toLogin.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(toLogin)
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }

        })
        viewModel.bindPhoneWithTokenResultLive.observe(this, Observer {
            loadingView.dismiss()
            if (it is Result.Success) {
                // A successful bind caches the new token and then logs in to the IM service with
                // the stored credentials. Either !! throws if its value is missing.
                val jsonObj = JSONObject(it.data)
                val token = jsonObj.optString("token")
                CacheManager.get(cacheDir).put("token", token)
                val account = UserManager.getInstance().getString("AccountIm")
                val password = UserManager.getInstance().getString("ImPassword")
                loginJMessage(account!!, password!!)
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }
        })
    }

    private fun loginJMessage(account: String, password: String) {
        JMessageClient.login(account, password, object : BasicCallback() {
            override fun gotResult(responseCode: Int, msg: String?) {
                // The response code is only logged; MainActivity opens whatever the login result.
                Logger.log(responseCode)
                Logger.log(msg)
                val toMain = Intent(this@BindActivity, MainActivity::class.java)
                toMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(toMain)
            }
        })
    }

    /**
     * Only afterTextChanged forwards text; a null Editable becomes the string "null" through
     * Kotlin's toString.
     */
    fun addTextWatcher(text: EditText, block: (String) -> Unit) {
        text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                block.invoke(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

}
