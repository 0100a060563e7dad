/*
 * Collects feedback text, sends it through SettingViewModel and reports the outcome by toast. The
 * submit click only starts the request, and the observer on feedbackLiveData handles the result.
 * For that reason viewModel and loadingView must exist before initViews registers them.
 */
package com.rc.ksb.ui.setting

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.factory.ViewModelFactory
import unnamed.StatusBarUtils2
import com.lxj.xpopup.XPopup

class FeedbackActivity : BaseActivity() {

    lateinit var viewModel: SettingViewModel
    lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(SettingViewModel::class.java)
        loadingView = XPopup.Builder(this).asLoading()

        initViews()
    }

    fun initViews() {

        findViewById<Toolbar>(R.id.id_toolbar).setNavigationOnClickListener { finish() }

        StatusBarUtils2.initToolbar(this, "意见反馈", findViewById<Toolbar>(R.id.id_toolbar))

        findViewById<Button>(R.id.btn_submit).setOnClickListener {

            val content = findViewById<EditText>(R.id.et_input).text.toString()

            // TextUtils.isEmpty rejects only zero-length text, so whitespace-only feedback is
            // still sent. For empty input, the field is marked with an error asking for feedback
            // and focused, and nothing is sent.
            if (TextUtils.isEmpty(content)) {
                findViewById<EditText>(R.id.et_input).setError("请您填写意见")
                findViewById<EditText>(R.id.et_input).requestFocus()
                return@setOnClickListener
            }

            viewModel.sendFeedback(content)
        }

        viewModel.feedbackLiveData.observe(this, Observer {

            // The loading popup is dismissed for every emitted state, including the ones the when
            // below ignores.
            loadingView.dismiss()

            when (it) {
                is Result.Success -> {
                    // The text is cleared only on success, so after a failure the user can retry
                    // without retyping.
                    findViewById<EditText>(R.id.et_input).text.clear()
                    showToast("感谢您的宝贵意见")
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
    }
}
