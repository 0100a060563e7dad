/*
 * Activity that receives WeChat SDK callbacks. It initialises the shared IWXAPI through
 * WxPayHelper and hands the launching intent to handleIntent, which calls back onReq or onResp.
 * onNewIntent repeats this when an existing instance is reused. A successful auth response posts
 * its code on the default EventBus and closes the activity. Cancel and denial show a toast and
 * close it.
 */
package com.rc.ksb.wxapi

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import com.rc.common.base.BaseActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import unnamed.WxPayHelper
import org.greenrobot.eventbus.EventBus

/**
 * 微信登录回调页面
 */
class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must be called before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        WxPayHelper.initWx(this)
        api = WxPayHelper.api
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp) {
        when (resp.errCode) {
            // A successful response that is not a SendAuth.Resp leaves the activity open.
            BaseResp.ErrCode.ERR_OK -> {
                if (resp is SendAuth.Resp) {
                    val code = resp.code
                    // The code is posted as a plain String, so subscribers receive it by that
                    // type.
                    EventBus.getDefault().post(code)
                    finish()
                }
            }

            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                // 用户取消授权
                Toast.makeText(this, "用户取消授权", Toast.LENGTH_SHORT).show()
                finish()
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                // 用户拒绝授权
                Toast.makeText(this, "用户拒绝授权", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent runs first so that later getIntent calls return the new intent rather than the
        // launching one.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

}
