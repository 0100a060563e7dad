/*
 * Handles the reply to the registration-id upload. It logs the body, parses it as JSON and cancels
 * the call afterwards; failures and unparsable bodies only print stack traces.
 */
package com.rc.ksb

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import unnamed.Logger
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback

class UserInfoCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        call.cancel()
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads the body once, so json is the only copy available afterwards.
        val json = response.body()?.string() ?: throw NullPointerException()
        Logger.log(json)
        val jsonObject = try {
            JSONObject(json)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        when (jsonObject.optInt("code")) {
            200 -> {

            }
        }
        if (!call.isCanceled()) {
            call.cancel()
        }
    }
}
