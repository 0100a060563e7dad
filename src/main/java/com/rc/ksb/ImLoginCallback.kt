/*
 * Handles the IM login callback, which only logs the returned response code under the tag Im.
 */
package com.rc.ksb

import android.util.Log
import cn.jpush.im.api.BasicCallback

class ImLoginCallback : BasicCallback() {
    override fun gotResult(responseCode: Int, responseMessage: String?) {
        Log.i("Im", "集成状态------>${responseCode}")
    }
}
