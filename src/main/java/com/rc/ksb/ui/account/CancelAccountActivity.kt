/*
 * Runs the account-cancellation screen, where the user enters a phone number and a verification
 * code. onCreate loads the layout, gets AccountViewModel, builds a loading popup and then calls
 * initViews, which attaches the listeners and LiveData observers. Phone edits go to validatePhone,
 * and the resulting buttonState enables the submit button. That same enabled flag also decides
 * whether a code may be requested. Submitting shows the loading popup, which the cancelResult
 * observer dismisses. On success the user is logged out, the caches are cleared and MainActivity
 * restarts in a fresh task.
 */
package com.rc.ksb.ui.account

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProviders
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.aop.SingleClick
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.BuildConfig
import com.rc.ksb.MainActivity
import com.rc.ksb.R
import com.rc.ksb.factory.ViewModelFactory
import kotlinx.android.synthetic.main.activity_cancel_account.*
import org.json.JSONObject
import unnamed.CacheManager
import unnamed.StatusBarUtils
import unnamed.UserManager

class CancelAccountActivity : BaseActivity(), View.OnClickListener {

    private lateinit var viewModel: AccountViewModel

    private lateinit var loadingView: LoadingPopupView


    /**
     * Passes only the final text after each edit to the listener; the before and during callbacks
     * do nothing.
     */
    class TextChangeWatcher(private val listener: (String) -> Unit) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            listener(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }

    fun bindTextChanged(editText: EditText, block: (String) -> Unit) {
        editText.addTextChangedListener(TextChangeWatcher(block))
    }

    fun observeViewModel() {
        viewModel.codeState.observe(this) {
            // While the code button is disabled it shows the view model's text, for example a
            // countdown. Once it is valid again, the label is reset to the fixed prompt.
            btn_code.isEnabled = it!!.isValid
            btn_code.text = it.text
            if (it.isValid) {
                btn_code.text = "获取验证码"
            }
        }
        viewModel.buttonState.observe(this) {
            // When validatePhone reports invalid data, the error is shown on the phone field and
            // focus moves there.
            btn_login.isEnabled = it!!.isDataValid
            if (!it.isDataValid) {
                et_phone.error = it.error
                et_phone.requestFocus()
            }
        }
        viewModel.sendCodeResultLive.observe(this) {
            if (it is Result.Success) {
                // A successful send is parsed as JSON, and a "code" field, if present, is used
                // only to prefill the field.
                val jsonObject = JSONObject(it.data)
                if (jsonObject.has("code")) {
                    // Outside release builds the returned code is filled in automatically
                    if(!BuildConfig.BUILD_TYPE.equals("release")){
                        et_code.setText(jsonObject.optString("code"))
                    }
                }
            } else {
                if (it is Result.Failure) {
                    showToast(it.msg)
                }
                // Any result that is not Success stops the countdown, not only Failure, so a code
                // can be requested again.
                viewModel.cancelCountDown()
            }
        }
        viewModel.cancelResult.observe(this) {
            // Dismissed before branching, so the popup shown in onClick closes on every result.
            loadingView.dismiss();
            if (it is Result.Success) {
                showToast("您提交注销成功！！")
                UserManager.getInstance().logout()
                CacheManager.get(cacheDir).clear()
                CacheManager.get(this).clear()
                val intent = Intent(this, MainActivity::class.java)
                // Clearing the task removes this screen and the whole back stack, so Back cannot
                // return to a logged-out account screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }
        }
    }


    fun initViews() {
        val toolbar = id_toolbar
        toolbar.setNavigationOnClickListener(View.OnClickListener { finish() })
        StatusBarUtils.setTranslucentForImageViewInFragment(this, "注销账户", toolbar)
        et_phone.setOnFocusChangeListener { _, hasFocus ->
            ll_phone.isSelected = hasFocus
        }
        et_code.setOnFocusChangeListener { _, hasFocus ->
            ll_code.isSelected = hasFocus
        }
        btn_code.setOnClickListener(this)
        btn_login.setOnClickListener(this)
        bindTextChanged(et_phone) { viewModel.validatePhone(it) }
        observeViewModel()
    }

    @SingleClick
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_code -> {
                // btn_login is enabled only for a valid phone, so its state doubles as the check
                // before requesting a code.
                if (btn_login.isEnabled) {
                    viewModel.sendCode(et_phone.text.toString())
                } else {
                    showToast("请您输入有效的手机号")
                }
            }
            R.id.btn_login -> {
                val code = et_code.text.toString()
                // An empty code is rejected before the loading popup appears, so no popup is left
                // open without a request to close it.
                if (TextUtils.isEmpty(code)) {
                    showToast("验证码不能为空")
                    return
                }
                loadingView.show()
                viewModel.cancelAccount(et_phone.text.toString(), code)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_account)
        // Must run before initViews, because the observers and click handlers read viewModel and
        // loadingView.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(AccountViewModel::class.java)
        loadingView = XPopup.Builder(this).asLoading()
        initViews()
    }
}
