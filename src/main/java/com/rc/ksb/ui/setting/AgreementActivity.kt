package com.rc.ksb.ui.setting

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.web.WebActivity
import org.json.JSONObject
import unnamed.StatusBarUtils2

class AgreementActivity : BaseActivity() {

    lateinit var viewModel: SettingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)

        // ViewModelFactory builds SettingViewModel, which is retained across configuration changes
        // for this activity.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(SettingViewModel::class.java)

        initViews()
    }

    fun observeAgreement() {

        // Both links share this one LiveData. Every successful result opens WebActivity with the
        // "content" field of the JSON; a result retained from before a recreation (rotation) is
        // not acted on again.
        val retained = viewModel.agreementLiveData.value
        viewModel.agreementLiveData.observe(this, Observer {
            if (it === retained) return@Observer
            when (it) {
                is Result.Success -> {
                    // it.data must be a JSON object string or JSONObject throws. optString gives
                    // an empty string when "content" is absent.
                    val jsonObj = JSONObject(it.data)
                    val html = jsonObj.optString("content")
                    val intent = Intent(this, WebActivity::class.java)
                    intent.putExtra("content", html)
                    startActivity(intent)
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
    }

    fun initViews() {

        findViewById<Toolbar>(R.id.id_toolbar).setNavigationOnClickListener { finish() }

        StatusBarUtils2.initToolbar(this, "协议", findViewById<Toolbar>(R.id.id_toolbar))

        // tv_01 requests agreement 1 and tv_02 requests agreement 2. Each click only triggers a
        // load, and the observer handles the result.
        findViewById<TextView>(R.id.tv_01).setOnClickListener {
            viewModel.loadAgreement(1)
        }
        findViewById<TextView>(R.id.tv_02).setOnClickListener {
            viewModel.loadAgreement(2)
        }
        // The observer is attached once during setup, before any click can produce a result.
        observeAgreement()
    }
}
