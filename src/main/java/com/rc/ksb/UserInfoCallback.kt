package com.rc.ksb

import java.io.IOException
import org.json.JSONObject
import unnamed.Logger
import unnamed.c60
import unnamed.e50
import unnamed.f50

class UserInfoCallback : f50 {
    override fun onFailure(call: e50, e: IOException) {
        call.cancel()
        e.printStackTrace()
    }

    override fun onResponse(call: e50, response: c60) {
        val json = response.c()?.string() ?: throw NullPointerException()
        Logger.info(json)
        val jsonObject = JSONObject(json)
        when (jsonObject.optInt("code")) {
            200 -> {

            }
        }
        if (!call.isCanceled()) {
            call.cancel()
        }
    }
}
