/*
 * Shows a bottom sheet offering two payment options and reports the picked one to a listener as 0
 * or 1. The initial type from setPayType is applied in onCreate, so it must be set before the
 * popup is created. A single onClick handles every clickable child registered there.
 */
package com.rc.ksb.ui.order.widget

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lxj.xpopup.core.BottomPopupView
import com.rc.ksb.R

class ChoosePayTypeView(context: Context) : BottomPopupView(context), View.OnClickListener {

    /**
     * Only 0 and 1 change the initial marker; any other value leaves tv_01 and tv_02 as the layout
     * defines them.
     */
    private var payType: Int = 0
    private var listener: PayTypeSelectListener? = null

    fun setListener(listener: PayTypeSelectListener) = apply {
        this.listener = listener
    }

    fun setPayType(payType: Int) = apply {
        this.payType = payType
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_cancel -> dismiss()
            // Tapping a row reports its index (fl_01 gives 0, fl_02 gives 1) and closes the sheet
            // at once.
            R.id.fl_01 -> {
                listener?.onPayTypeSelected(0)
                dismiss()
            }

            R.id.fl_02   -> {
                listener?.onPayTypeSelected(1)
                dismiss()
            }

            // Tapping a visible marker swaps visibility with the other marker without notifying
            // the listener or closing the sheet.
            R.id.tv_01 -> {
                findViewById<TextView>(R.id.tv_01).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tv_02).visibility = View.VISIBLE
            }

            R.id.tv_02 -> {
                findViewById<TextView>(R.id.tv_01).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_02).visibility = View.INVISIBLE
            }
        }
    }


    override fun onCreate() {
        super.onCreate()

        findViewById<TextView>(R.id.tv_01).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_02).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.fl_01).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.fl_02).setOnClickListener(
            this,
        )
        findViewById<ImageView>(R.id.iv_cancel)
            .setOnClickListener(this)

        when(payType) {
            0 ->{
                findViewById<TextView>(R.id.tv_01 ).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_02 ).visibility = View.INVISIBLE
            }
            1 -> {
                findViewById<TextView>(R.id.tv_01 ).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tv_02 ).visibility = View.VISIBLE
            }
        }

    }

    interface PayTypeSelectListener {
        fun onPayTypeSelected(type: Int)
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_choose_pay_type
    }
}
