/*
 * Shows a centred popup with two actions: tv_01 closes it, and tv_02 opens BindActivity in a new
 * task without extras, so that screen runs in bind mode.
 */
package com.rc.ksb.ui.account

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.rc.ksb.R

class BindTipsDialog(context: Context) : CenterPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_bind_tips_dialog
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tv_01).setOnClickListener { this.dismiss() }
        findViewById<TextView>(R.id.tv_02).setOnClickListener {
            // A plain Context can only start an activity with FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(
                Intent(this.context, BindActivity::class.java).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
            )
        }
    }
}
