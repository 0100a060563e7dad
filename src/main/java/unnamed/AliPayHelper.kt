package unnamed

import android.app.Activity
import android.os.Handler
import android.os.Message
import com.alipay.sdk.app.PayTask

/**
 * Alipay app payment. The SDK call blocks, so it runs on its own thread; its result map
 * (resultStatus, result, memo) comes back to the caller's handler as msg.obj under msg.what.
 */
object AliPayHelper {

    @JvmStatic
    fun pay(activity: Activity, orderInfo: String, what: Int, handler: Handler) {
        Thread {
            val result = PayTask(activity).payV2(orderInfo, true)
            handler.sendMessage(Message.obtain(handler, what, result))
        }.start()
    }
}
