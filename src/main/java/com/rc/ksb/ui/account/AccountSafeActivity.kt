/*
 * Shows the account-safety screen: the stored phone number masked by PhoneUtils, or 未绑定 when none
 * is stored, plus entries that open BindActivity and CancelAccountActivity. The number is read in
 * onResume rather than onCreate, so coming back from another screen shows whatever number is
 * stored at that moment.
 */
package com.rc.ksb.ui.account

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.rc.common.base.BaseActivity
import com.rc.ksb.R

import unnamed.PhoneUtils
import unnamed.StatusBarUtils2
import unnamed.UserManager

class AccountSafeActivity : BaseActivity() {
    fun setupToolbar() {
        findViewById<Toolbar>(R.id.id_toolbar).setNavigationOnClickListener { finish() }
        StatusBarUtils2.initToolbar(this, "账号安全", findViewById<Toolbar>(R.id.id_toolbar))
    }

    fun initData() {
        val mobile =
            UserManager.getInstance().getString("mobile", "")
        // An empty stored mobile, which is also the default when the key is absent, shows 未绑定
        // instead of a masked number.
        if (!TextUtils.isEmpty(mobile)) {
            findViewById<TextView>(R.id.tv_phone).setText(
                PhoneUtils.maskPhone(
                    mobile
                )
            )
        } else {
            findViewById<TextView>(R.id.tv_phone).setText("未绑定")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_safe)
        setupToolbar()
        // Tapping the number and tapping its row both open BindActivity with the same "text" extra
        // of 返回.
        findViewById<TextView>(R.id.tv_phone).setOnClickListener {
            val intent = Intent(this@AccountSafeActivity, BindActivity::class.java)
            intent.putExtra("text", "返回")
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.ll_layout).setOnClickListener {
            val intent = Intent(this@AccountSafeActivity, BindActivity::class.java)
            intent.putExtra("text", "返回")
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.ll_logout).setOnClickListener {
            startActivity(
                Intent(
                    this@AccountSafeActivity,
                    CancelAccountActivity::class.java
                )
            )


        }

    }

    /**
     * Refreshing here keeps the displayed number in step with UserManager each time the screen
     * becomes visible again.
     */
    override fun onResume() {
        super.onResume()
        initData()
    }
}
