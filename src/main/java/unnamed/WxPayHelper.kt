/*
 * Wraps the WeChat open SDK so the app can send login authorization and payment requests. initWx
 * must run first, because it keeps the context and creates and registers the IWXAPI. Each request
 * first checks for that initialization and for an installed WeChat client, shows a toast and
 * returns if either check fails, and otherwise builds the request and sends it through the api.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import com.rc.common.app.App
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

@SuppressLint("StaticFieldLeak")
object WxPayHelper {
    lateinit var api: IWXAPI
    /**
     * Non-null only after initWx, so it serves as the initialization flag; the context passed in
     * is kept for the object's lifetime.
     */
    private var appContext: Context? = null

    fun initWx(context: Context) {
        this.appContext = context
        // The SDK instance is created and registered under the same app id from WxData.
        api = WXAPIFactory.createWXAPI(context, WxData.WEIXIN_APP_ID, true)
        api.registerApp(WxData.WEIXIN_APP_ID)
    }

    fun sendAuthRequest() {
        // Checked before api, which is lateinit and set only by initWx.
        if (appContext == null) {
            // App.app is used here because appContext is still null.
            Toast.makeText(
                App.app,
                "你没有初始化,请在Application中做初始化动作,请调用 initWx(context)方法",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (!api.isWXAppInstalled) {
            Toast.makeText(appContext, "您还未安装微信客户端", Toast.LENGTH_SHORT).show()
            return
        }
        // The scope and state come from fixed WxData values, not from the caller.
        val req = SendAuth.Req()
        req.scope = WxData.WEIXIN_SCOPE
        req.state = WxData.WEIXIN_STATE
        api.sendReq(req)
    }

    fun sendPayRequest(
        appId: String,
        partnerId: String,
        prepayId: String,
        nonceStr: String,
        timeStamp: String,
        sign: String,
        extData: String? = null
    ) {
        if (appContext == null) {
            Toast.makeText(
                App.app,
                "你没有初始化,请在Application中做初始化动作,请调用 initWx(context)方法",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (!api.isWXAppInstalled) {
            Toast.makeText(appContext, "您还未安装微信客户端", Toast.LENGTH_SHORT).show()
            return
        }

        val req = PayReq()
        req.appId = appId
        req.partnerId = partnerId
        req.prepayId = prepayId
        // The package value is fixed, while all the other signed fields come from the caller.
        req.packageValue = "Sign=WXPay"
        req.nonceStr = nonceStr
        req.timeStamp = timeStamp
        req.sign = sign
        // extData defaults to null when the caller omits it.
        req.extData = extData
        api.sendReq(req)
    }
}
