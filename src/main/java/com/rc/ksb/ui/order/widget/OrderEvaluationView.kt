/*
 * Shows a bottom sheet for writing an order review. The cancel icon closes it, and tapping submit
 * reads the field's text into a local value while leaving the sheet open.
 */
package com.rc.ksb.ui.order.widget

import android.content.Context
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lxj.xpopup.core.BottomPopupView
import com.rc.ksb.R

class OrderEvaluationView(context: Context) : BottomPopupView(context) {

    override fun onCreate() {
        super.onCreate()

        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener {
           dismiss()
        }

        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            val text = findViewById<EditText>(R.id.et_input).text.toString()
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_order_evaluation
    }
}
