// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (a billing service, not available here).
// payV2 answers NOT paid: resultStatus "6001" (the user left the cashier). Only a test's own call of
// `PayTask.nextResultPaid = true` makes the next payV2 answer paid ("9000"); nothing in the app sets it.
// Kotlin, not Java: the pom's javac leaves out com/alipay/** (the Alipay internal copy in src/main/java).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    /** The result map the Alipay SDK gives back: resultStatus, result, memo. */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        val paid = nextResultPaid
        nextResultPaid = false
        return if (paid) {
            mapOf(
                "resultStatus" to "9000",
                "result" to "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\"}}",
                "memo" to ""
            )
        } else {
            mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户中途取消")
        }
    }

    companion object {
        /** Test hook: the next payV2 answers paid, then this falls back to false. */
        @JvmField
        @Volatile
        var nextResultPaid = false
    }
}
