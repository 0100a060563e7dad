/*
 * Payment result screen reached two ways: through the Boolean intent extra, or through a WeChat
 * pay response that handleIntent passes to onResp. The extra is shown first, defaulting to
 * failure, and a pay response then overwrites it. onNewIntent repeats both steps when the activity
 * is reused.
 */
package com.rc.ksb.wxapi

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.rc.common.base.BaseActivity
import com.rc.ksb.R
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import unnamed.WxPayHelper

/**
 * 支付结果页面. Opened by the order screens with the Boolean extra "result" (Alipay, or nothing to
 * pay), and by WeChat with its PayResp, where errCode 0 means paid.
 */
class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wxpay_entry)
        findViewById<TextView>(R.id.btn_done).setOnClickListener { finish() }
        showResult(intent.getBooleanExtra("result", false))
        // The api is set up before handleIntent, which hands a WeChat response to onResp.
        WxPayHelper.initWx(this)
        api = WxPayHelper.api
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent, so later reads of intent see this launch.
        setIntent(intent)
        showResult(intent.getBooleanExtra("result", false))
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp) {
        // Only pay responses change the result; any other response type keeps what the extra
        // showed.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            showResult(resp.errCode == 0)
        }
    }

    private fun showResult(paid: Boolean) {
        findViewById<TextView>(R.id.tv_result).text = if (paid) "支付成功" else "支付失败"
        findViewById<TextView>(R.id.tv_tips).text =
            if (paid) "订单已支付，商家将尽快为您发货" else "订单未支付，您可以在我的订单中重新支付"
    }
}
