/*
 * Runs the phone-number registration screen on top of AccountViewModel. Each edit of the phone
 * field goes to validatePhone, and the resulting ButtonState enables or disables the register
 * button. That enabled flag then decides whether the code button may call sendCode. Register sends
 * the phone and code while a loading popup shows; on success the token and mobile are stored. If
 * the server returned IM credentials they are saved at once, otherwise registerIm runs and the
 * imResult observer saves them; both routes end by starting MainActivity as a new task. The two
 * agreement links call loadAgreement, and the result opens WebActivity with the returned content.
 */
package com.rc.ksb.ui.account

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.aop.SingleClick
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.BuildConfig
import com.rc.ksb.MainActivity
import com.rc.ksb.R
import com.rc.ksb.bean.ButtonState
import com.rc.ksb.bean.CodeState
import com.rc.ksb.bean.RegisterBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.web.WebActivity

import org.json.JSONObject

import unnamed.CacheManager
import unnamed.Logger
import unnamed.UserManager

/**
 * The observers are attached in onCreate and the views are bound in onViewCreated, so every
 * observer looks up its widgets through requireView at the moment it fires rather than holding
 * view references.
 */
class RegisterFragment : BaseFragment(), View.OnClickListener {
    /**
     * Holds the last agreement text from agreementResult; it is also passed to WebActivity as the
     * "content" extra.
     */
    private var content = ""


    private lateinit var viewModel: AccountViewModel
    /**
     * Built in onViewCreated, before any click can reach handleClick; shown before register and
     * again before registerIm, and dismissed by the registerResult and imResult observers.
     */
    private lateinit var loadingView: LoadingPopupView

    /**
     * Each start index is read before its title is appended and each end is text.length after it,
     * so a span covers exactly one bracketed title: the six-character prefix puts the first span
     * at 6 to 12, the joining character sits at 12, and the second span runs 13 to 19.
     */
    private fun setupAgreementText() {
        val text = SpannableStringBuilder("注册默认同意")
        val userAgreementStart = text.length
        val userAgreement = "《用户协议》"
        text.append(userAgreement)
        text.setSpan(
           ForegroundColorSpan(Color.parseColor("#E1232E")),
            userAgreementStart ,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val userAgreementClickable = object : ClickableSpan(){
            override fun onClick(widget: View) {
                // The user-agreement span passes 1 and the privacy span passes 2; the reply comes
                // back through agreementResult, which opens WebActivity.
                viewModel.loadAgreement(1)
                if (TextUtils.isEmpty(content)) {

                }
            }
        }
        text.setSpan(
            userAgreementClickable,
            userAgreementStart ,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        text.append("和")
        val privacyAgreementStart = text.length
        val privacyAgreement = "《隐私协议》"
        text.append(privacyAgreement)
        text.setSpan(
            ForegroundColorSpan(Color.parseColor("#E1232E")),
            privacyAgreementStart,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val privacyAgreementClickable = object : ClickableSpan(){
            override fun onClick(widget: View) {
                viewModel.loadAgreement(2)
            }
        }
        text.setSpan(
            privacyAgreementClickable,
            privacyAgreementStart,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val tvAgree = requireView().findViewById<TextView>(R.id.tv_agree)
        tvAgree.text = text
        // Without LinkMovementMethod the TextView does not route taps to ClickableSpan, so the
        // titles would be coloured but inert.
        tvAgree.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun observeViewModel() {
        viewModel.codeState.observe(
            this,
            object : Observer<CodeState> {
                override fun onChanged(it: CodeState?) {
                    requireView().findViewById<Button>(R.id.btn_code).setEnabled(it!!.isValid)
                    requireView().findViewById<Button>(R.id.btn_code).setText(it.text)
                    // While invalid, the button is disabled and shows it.text. Once valid, that text
                    // is replaced by the fixed label.
                    if (it.isValid) {
                        requireView().findViewById<Button>(R.id.btn_code).setText("获取验证码")
                    }
                }
            }
        )
        viewModel.buttonState.observe(
            this,
            object : Observer<ButtonState> {
                override fun onChanged(it: ButtonState?) {
                    // The register button's enabled state doubles as the phone-valid flag that
                    // handleClick checks before sending a code.
                    requireView().findViewById<Button>(R.id.btn_register).setEnabled(it!!.isDataValid)
                    if (!it.isDataValid) {
                        requireView().findViewById<EditText>(R.id.et_phone).setError(it.error)
                        requireView().findViewById<EditText>(R.id.et_phone).requestFocus()
                    }
                }
            }
        )
        viewModel.sendCodeResultLive.observe(
            this,
            object : Observer<Result<String>> {
                override fun onChanged(it: Result<String>?) {
                    if (it is Result.Success) {
                        // Only the optional "code" key is read; a success with no such key changes
                        // nothing on screen.
                        val json = JSONObject(it.data)
                        // Outside release builds the code returned by the server is filled in
                        if (json.has("code") && BuildConfig.BUILD_TYPE != "release") {
                            requireView().findViewById<EditText>(R.id.et_code).setText(json.optString("code"))
                        }
                    } else if (it is Result.Failure) {
                        showToast(it.msg)
                        // Failure and any other non-Success result both call cancelCountDown; only
                        // Failure shows a message.
                        viewModel.cancelCountDown()
                    } else {
                        viewModel.cancelCountDown()
                    }
                }
            }
        )
        viewModel.registerResult.observe(
            this,
            object : Observer<Result<String>> {
                override fun onChanged(it: Result<String>?) {
                    // Dismissed for every result; the popup is shown again just below if IM
                    // registration must still run.
                    loadingView.dismiss()
                    if (it is Result.Success) {
                        Logger.log(it.data)
                        val bean = Gson().fromJson<RegisterBean>(it.data,RegisterBean::class.java)
                        // The access token is cached under "token" in the app cache directory, and
                        // the mobile number is stored through UserManager.
                        CacheManager.get(context?.cacheDir).put("token", bean.access_token)
                        UserManager.getInstance().put("mobile", bean.user.mobile)
                        // An empty or null im_name sends the flow to registerIm, whose reply
                        // arrives in the imResult observer; otherwise the returned credentials are
                        // stored directly.
                        if(TextUtils.isEmpty(bean.user.im_name)){
                            loadingView.show()
                            viewModel.registerIm(bean.user.id)
                        }else{
                            UserManager.getInstance().put("AccountIm", bean.user.im_name!!)
                            UserManager.getInstance().put("ImPassword", bean.user.im_password!!)
                            val intent =  Intent(context!!, MainActivity::class.java)
                            // CLEAR_TASK together with NEW_TASK makes MainActivity the root of a
                            // fresh task, so Back cannot return to this screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        }

                    } else if (it is Result.Failure) {
                       showToast(it.msg)
                    }
                }
            }
        )
        viewModel.imResult.observe(
            this,
            object : Observer<Result<String>> {
                override fun onChanged(it: Result<String>?) {
                    loadingView.dismiss()
                    if (it is Result.Success) {
                        val json = JSONObject(it.data)
                        // optString yields an empty string for a missing key, so absent
                        // credentials are stored as empty values rather than failing.
                        val  account = json.optString("im_name")
                        val  password = json.optString("im_password")

                        UserManager.getInstance().put("AccountIm", account)
                        UserManager.getInstance().put("ImPassword", password)

                        val intent =  Intent(context!!, MainActivity::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)

                    } else if (it is Result.Failure) {
                        showToast(it.msg)
                    }
                }
            }
        )

        viewModel.agreementResult.observe(
            this,
            object : Observer<Result<String>> {
                override fun onChanged(it: Result<String>?) {
                    if (it is Result.Success) {
                        val json = JSONObject(it.data)
                        // Each success opens a new WebActivity; nothing is reused from an earlier
                        // load.
                        content = json.optString("content")
                        val intent = Intent(context, WebActivity::class.java)
                        intent.putExtra("content", content)
                        startActivity(intent)
                    } else if (it is Result.Failure) {
                        showToast(it.msg)
                    }
                }
            }
        )


    }

    private fun initViews() {
        setupAgreementText()
        // Copies the field's focus into the selected state of its surrounding row; the code field
        // below does the same for its own row.
        requireView().findViewById<EditText>(R.id.et_phone).onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    requireView().findViewById<LinearLayout>(R.id.ll_phone).setSelected(
                        hasFocus
                    )
                }
            }
        requireView().findViewById<EditText>(R.id.et_code).onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    requireView().findViewById<LinearLayout>(R.id.ll_code).setSelected(
                        hasFocus
                    )
                }
            }
        requireView().findViewById<Button>(R.id.btn_code).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn_register).setOnClickListener(this)
        // The full text goes to validatePhone on every edit, which drives the ButtonState observer.
        requireView().findViewById<EditText>(R.id.et_phone).addTextWatcher {
            viewModel.validatePhone(it)
        }
    }


    /**
     * Declared as a member extension, so it can only be called inside this fragment; it wraps the
     * lambda in TextChangeAdapter, which passes the full text after every change.
     */
    fun EditText.addTextWatcher(handler: (String) -> Unit) = this.addTextChangedListener(
        TextChangeAdapter(
            handler
        )
    )


    @SingleClick
    override fun onClick(v: View) {
        handleClick(v)
    }

    /**
     * Reached from both buttons through onClick, which carries the SingleClick annotation.
     */
    private fun handleClick(v: View) {
        when (v.id) {
            R.id.btn_code -> {
                // Example: while the phone is invalid, ButtonState disables the register button,
                // so tapping the code button only shows a toast and no request is sent.
                if (requireView().findViewById<Button>(R.id.btn_register).isEnabled) {
                    viewModel.sendCode(requireView().findViewById<EditText>(R.id.et_phone).text.toString())
                } else {
                    showToast("请您输入有效的手机号")
                }
            }
            R.id.btn_register -> {
                // Only emptiness is checked here; the phone is taken as already validated through
                // the enabled register button.
                val code = requireView().findViewById<EditText>(R.id.et_code).text.toString()
                if (TextUtils.isEmpty(code)) {
                    showToast("验证码不能为空")
                } else {
                    // The register observer calls dismiss() on every result it receives, including
                    // failures.
                    loadingView.show()
                    viewModel.register(
                        requireView().findViewById<EditText>(R.id.et_phone).text.toString(),
                        code
                    )
                }

            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed once per fragment, not per view, as in LoginFragment: a view made again would
        // otherwise add another set of observers and get the last results replayed.
        viewModel = ViewModelProviders.of(
            this,
            ViewModelFactory()
        ).get(AccountViewModel::class.java)
        observeViewModel()
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the title is restored when returning to this screen.
        activity?.title = "注册"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // context!! holds here because onViewCreated runs only while the fragment is attached.
        this.loadingView = XPopup.Builder(context!!).asLoading()
        initViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
