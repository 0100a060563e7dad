/*
 * Click listener that starts a WeChat auth request through WxPayHelper; one shared instance is
 * kept in the companion object.
 */
package com.rc.ksb.ui.account

import android.view.View
import unnamed.WxPayHelper

internal class WxLoginClickListener: View.OnClickListener{
    override fun onClick(v: View?) {
        WxPayHelper.sendAuthRequest()
    }

    companion object {
        internal val instance: View.OnClickListener = WxLoginClickListener()

    }
}
