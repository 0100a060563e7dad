/*
 * Hosts the login screen, reachable through the router path /app/login; a user who is already
 * logged in is sent straight on to MainActivity.
 */
package com.rc.ksb.ui.account

import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import com.alibaba.android.arouter.facade.annotation.Route
import com.rc.common.base.BaseActivity
import com.rc.ksb.MainActivity
import com.rc.ksb.R

import unnamed.StatusBarUtils2
import unnamed.UserManager2
import unnamed.WxPayHelper

@Route(path = "/app/login")
class AccountActivity : BaseActivity() {

    fun setupToolbar() {
        findViewById<Toolbar>(R.id.id_toolbar).setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Titles go through StatusBarUtils2 instead of the default title handling, and a null title
     * becomes an empty string.
     */
    override fun setTitle(title: CharSequence?) {
        StatusBarUtils2.initToolbar(
            this,
            title?.toString() ?: "",
            findViewById<Toolbar>(R.id.id_toolbar),
            Color.parseColor("#333333"),
            16
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (UserManager2.isLoggedIn()) {
            startActivity(Intent(this, MainActivity::class.java))
            // finish() does not return from onCreate, so the WeChat setup, layout and toolbar
            // steps below still run before the activity closes.
            finish()
        }
        WxPayHelper.initWx(this)
        setContentView(R.layout.activity_account)
        setupToolbar()
    }

}
