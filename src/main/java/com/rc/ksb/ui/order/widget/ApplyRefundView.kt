/*
 * Shows a bottom sheet where the user picks a refund reason from a spinner and submits it. Callers
 * chain setReasons, setTitle and optionally setListener before the popup is created. onCreate then
 * binds the list to the spinner and labels the sheet. On submit, it passes the chosen text to the
 * listener and closes.
 */
package com.rc.ksb.ui.order.widget

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import com.luck.picture.lib.tools.ToastUtils
import com.lxj.xpopup.core.BottomPopupView
import com.rc.ksb.R

class ApplyRefundView(context: Context) : BottomPopupView(context) {

    /**
     * Both lateinit fields are read in onCreate, so they must be assigned through their setters
     * before the popup is shown.
     */
    private lateinit var reasons: ArrayList<String>
    private lateinit var title: String
    private var listener: ReasonSelectListener? = null
    private lateinit var adapter: ArrayAdapter<String>

    fun setReasons(reasons: ArrayList<String>) = apply {
        this.reasons = reasons
    }

    fun setListener(listener: ReasonSelectListener) = apply {
        this.listener = listener
    }

    fun setTitle(title: String) = apply {
        this.title = title
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate() {
        super.onCreate()

        adapter = ArrayAdapter(
            context, R.layout.spinner_item_text,
            R.id.tv_text, reasons
        )

        findViewById<AppCompatSpinner>(R.id.spinner).adapter = adapter

        findViewById<TextView>(R.id.tv_text).text = "$title" + "原因"

        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            val selectedItem = findViewById<AppCompatSpinner>(R.id.spinner).selectedItem.toString()
            // An entry matching this text is treated as the unselected placeholder, so submitting
            // it only shows a toast and keeps the sheet open.
            if (selectedItem == "选择退款原因") {
                ToastUtils.s(context, "请选择退款原因")
                return@setOnClickListener
            }
            listener?.onReasonSelected(selectedItem)
            dismiss()
        }

    }

    interface ReasonSelectListener {
        fun onReasonSelected(reason: String)
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_apply_refund
    }
}
