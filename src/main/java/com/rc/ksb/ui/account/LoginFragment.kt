/*
 * Runs the login screen, by phone number plus SMS code or by WeChat, and ends in an IM login and a
 * jump to MainActivity. onCreate gets AccountViewModel and registers every result observer, and
 * onViewCreated builds the loading popup, wires the views and subscribes to EventBus. Clicks and
 * the WeChat event then call into the view model. Each result comes back through a LiveData
 * observer, which stores the token and IM credentials through CacheManager and UserManager and
 * then calls loginJMessage. loadingView is shared: it is shown before a request and dismissed by
 * the observer that receives that request's result.
 */
package com.rc.ksb.ui.account

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.api.BasicCallback
import com.google.gson.Gson
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.aop.SingleClick
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.BuildConfig
import com.rc.ksb.MainActivity
import com.rc.ksb.R
import com.rc.ksb.bean.RegisterBean
import com.rc.ksb.bean.WxUserInfo
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.web.WebActivity
import kotlinx.android.synthetic.main.fragment_login.*
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import unnamed.CacheManager
import unnamed.UserManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.EventBus
import com.lxj.xpopup.XPopup

class LoginFragment : BaseFragment(), View.OnClickListener {

    /**
     * Obtained in onCreate; every observer, click handler and the EventBus handler go through it.
     */
    private lateinit var viewModel: AccountViewModel
    /**
     * Holds the last agreement text from agreementResult, which also passes it straight to
     * WebActivity.
     */
    private var content = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    /**
     * Only afterTextChanged reaches the callback, with the whole current text as a String, so
     * every edit triggers it, setText included.
     */
    private fun EditText.watchText(callback: (s: String) -> Unit) {
        addTextChangedListener(TextWatcherAdapter(callback))
    }

    /**
     * Builds "登录默认同意《用户协议》和《隐私协议》", with both bracketed titles coloured and clickable.
     */
    private fun setupAgreementText() {
        val ss = SpannableStringBuilder()

        ss.append("登录默认同意")

        // Each span runs from the length before the append to the length after it, so it covers
        // exactly the bracketed title: the prefix is 6 chars, so the first title spans 6..12 and
        // the second 13..19. EXCLUSIVE_EXCLUSIVE keeps later appends out of a span.
        val userAgreementStart = ss.length
        ss.append("《用户协议》")
        ss.setSpan(
            ForegroundColorSpan(Color.parseColor("#E1232E")),
            userAgreementStart,
            ss.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Type 1 asks for the user agreement; the reply opens WebActivity through the
                // agreementResult observer.
                viewModel.loadAgreement(1)
            }
        }, userAgreementStart, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        ss.append("和")
        val privacyAgreementStart = ss.length
        ss.append("《隐私协议》")
        ss.setSpan(
            ForegroundColorSpan(Color.parseColor("#E1232E")),
            privacyAgreementStart,
            ss.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Type 2 asks for the privacy agreement and is handled by the same agreementResult
                // observer as type 1.
                viewModel.loadAgreement(2)
            }
        }, privacyAgreementStart, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_agree.setText(ss)
        // Without LinkMovementMethod the TextView does not pass touches to ClickableSpan, so
        // neither title would react.
        tv_agree.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be set before initViews and before the observers registered in onCreate become
        // active, because they read the lateinit loadingView.
        loadingView = XPopup.Builder(context!!).asLoading()
        initViews()
        // The guard matters because EventBus throws when the same subscriber registers twice;
        // onDestroyView undoes this registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private lateinit var loadingView: LoadingPopupView

    private fun initViews() {
        // The NavController is captured once and held by the register listener for as long as this
        // view lives.
        val controller = findNavController();
        setupAgreementText()
        tv_register.setOnClickListener(RegisterNavClickListener(controller))

        // Both focus listeners copy focus into the selected state of the wrapping layout.
        et_phone.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                ll_phone.isSelected = hasFocus;
            }

        }

        et_code.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                ll_code.isSelected = hasFocus;
            }

        }
        btn_code.setOnClickListener(this)
        btn_login.setOnClickListener(this)

        // Every edit, deletions included, re-runs validatePhone with the whole field text.
        et_phone.watchText { s-> viewModel.validatePhone(s)}
        // One shared listener instance serves the WeChat button; the WeChat flow resumes in
        // onEvent, which passes a posted String to wxLogin.
        tv_wx.setOnClickListener(WxLoginClickListener.instance)

    }


    private fun observeViewModel(){
        // The observers use the fragment, not its view, as lifecycle owner, so they last from
        // onCreate to onDestroy. They touch view properties and rely on LiveData delivering only
        // while the fragment is started, which is after the view exists.
        viewModel.codeState.observe(this, Observer {
            btn_code.isEnabled = it.isValid
            btn_code.text = it.text
            // The button text comes from it.text and is replaced with the fixed label whenever the
            // state is valid.
            if(it.isValid){
                btn_code.setText("获取验证码")
            }
        })

        viewModel.buttonState.observe(this, Observer {
            // btn_login's enabled state doubles as the phone-validity flag that onClick checks
            // before sending a code.
            btn_login.isEnabled = it.isDataValid
            // On invalid data the error is set and focus moves to the phone field each time this
            // state is emitted.
            if(!it.isDataValid){
                et_phone.error = it.error
                et_phone.requestFocus()
            }
        })


        viewModel.loginByCodeResultLive.observe(this, Observer {
            // dismiss() runs before the branch, so both success and failure reach it.
            loadingView.dismiss()
            when(it){
                is Result.Success -> {
                    val gson = Gson()
                    // data is a JSON string; Gson maps it onto RegisterBean, whose nested user
                    // holds the mobile and IM fields read below.
                    val registerBean = gson.fromJson<RegisterBean>(it.data,RegisterBean::class.java)
                    // 保存token
                    CacheManager.get(context?.cacheDir).put("token", registerBean.access_token)

                    // 保存手机号
                    UserManager.getInstance().put("mobile", registerBean.user.mobile)
                    //IM账号为空时先完成注册
                    if(TextUtils.isEmpty(registerBean.user.im_name)){
                        // show() is called again because dismiss() already ran above; the follow-up result
                        // arrives through imResult, which calls dismiss() and then logs in to IM.
                        loadingView.show()
                         viewModel.registerIm(registerBean.user.id)
                    }else{
                        //保存IM账号和密码
                        UserManager.getInstance().put("AccountIm", registerBean.user.im_name!!)
                        UserManager.getInstance().put("ImPassword", registerBean.user.im_password!!)
                        // registration_id is written only when non-empty.
                        if(!TextUtils.isEmpty(registerBean.user.registration_id)){
                            UserManager.getInstance().put("registrationId", registerBean.user.registration_id!!)
                        }
                        //登录极光
                            loginJMessage(registerBean.user.im_name!!,registerBean.user.im_password!!)
                    }

                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        viewModel.sendCodeResultLive.observe(this, Observer {
            when(it) {
                is Result.Success -> {
                    // JSONObject throws JSONException when data is not a JSON object.
                    val jsonObject = JSONObject(it.data)
                    // Outside release builds, a "code" field in the reply is copied into et_code.
                    // A success leaves the countdown running, and both other branches cancel it.
                    if (jsonObject.has("code")) {
                        if (BuildConfig.BUILD_TYPE != "release") {
                            et_code.setText(jsonObject.optString("code"))
                        }
                    }
                }
                is Result.Failure -> {
                    showToast(it.msg)
                    viewModel.cancelCountDown()
                }
                else -> {
                    viewModel.cancelCountDown()
                }
            }
        })

        viewModel.imResult.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    val jsonObject = JSONObject(it.data)
                    // optString gives an empty string for a missing key, so absent fields are
                    // stored and used for the IM login as empty strings.
                    val imName = jsonObject.optString("im_name")
                    val imPassword = jsonObject.optString("im_password")
                    //保存IM账号和密码
                    UserManager.getInstance().put("AccountIm", imName)
                    UserManager.getInstance().put("ImPassword", imPassword)
                        loginJMessage(imName,imPassword)
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        viewModel.wxLoginResult.observe(this, Observer {
            loadingView.dismiss()
            when(it){
                is Result.Success -> {
                    val gson = Gson()
                    val userInfo = gson.fromJson<WxUserInfo>(it.data,WxUserInfo::class.java)
                    // The WeChat path writes IM credentials, socialite_id and token to UserManager
                    // before the mobile check, so they are kept even when binding is still needed.
                    UserManager.getInstance().put("AccountIm", userInfo.user.im_name)
                    UserManager.getInstance().put("ImPassword", userInfo.user.im_password)
                    UserManager.getInstance().putInt("socialite_id", userInfo.user.socialite_id)
                    UserManager.getInstance().put("token", userInfo.token)
                    // With no bound mobile, BindActivity opens, the token is not written to
                    // CacheManager and no IM login happens here.
                    if(userInfo.user.mobile.isNullOrEmpty()){
                        var intent = Intent(context,BindActivity::class.java)
                        startActivity(intent)
                    }else{
                        // 保存token
                        CacheManager.get(context?.cacheDir).put("token", userInfo.token)
                        loginJMessage(userInfo.user.im_name,userInfo.user.im_password)
                    }
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        viewModel.agreementResult.observe(this, Observer {
            when(it) {
                is Result.Success -> {
                    val jsonObject = JSONObject(it.data)
                    content = jsonObject.optString("content")
                    var intent = Intent(context,WebActivity::class.java)
                    intent.putExtra("content",content)
                    startActivity(intent)
                }

                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
    }
    /**
     * Called from three places: code login with an existing IM account, the imResult reply after
     * IM registration, and WeChat login with a bound mobile. CLEAR_TASK with NEW_TASK replaces the
     * whole task with MainActivity, so Back does not return to login.
     */
    private fun loginJMessage(userName:String, password:String){
        //极光登录
        JMessageClient.login(userName, password,object : BasicCallback() {
            override fun gotResult(responseCode: Int, msg: String?) {

                val intent = Intent(context!!, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK;
                startActivity(intent)
            }
        })
    }
    @SingleClick
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_code -> {
                // Sending a code requires the same validity that enables btn_login.
                if(btn_login.isEnabled) {
                    viewModel.sendCode(et_phone.text.toString())
                }else{
                    showToast("请您输入有效的手机号")
                }
            }

            R.id.btn_login -> {
                val code = et_code.text.toString()
                // An empty code is rejected before show() and the request.
                if(TextUtils.isEmpty(code)){
                    showToast("验证码不能为空")
                    return
                }
                loadingView.show()
                viewModel.loginByCode(et_phone.text.toString(),code)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observed once per fragment, not per view: a view made again on the way back from
        // Register would otherwise get the last results (agreement, login) replayed.
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(AccountViewModel::class.java)
        observeViewModel()//初始化监听
    }

    /**
     * Unregisters here rather than in onDestroy because registration happens per view, in
     * onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
    /**
     * Every String posted on EventBus while the view exists is treated as a WeChat code;
     * ThreadMode.MAIN lets it show the popup directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(code: String) {
        loadingView.show()
        viewModel.wxLogin(code)
    }

    override fun onResume() {
        super.onResume()
        activity?.title = "登录"
        CacheManager.get(context?.cacheDir).refresh()
    }

}
