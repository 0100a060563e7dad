/*
 * Shows a centered dialog with the return address for a refund, a back button, and a button that
 * opens the refund logistics screen. setAddress must be called before the popup is created for the
 * address to appear.
 */
package com.rc.ksb.ui.order.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.rc.ksb.R
import com.rc.ksb.bean.AddressBean
import com.rc.ksb.ui.order.RefundInfoActivity
import com.rc.ksb.ui.order.RefundLogisticsInfoActivity

@SuppressLint("SetTextI18n")
class RefundTipsView(context: Context) : CenterPopupView(context) {

    private var address: AddressBean? = null

    fun setAddress(address: AddressBean?) = apply {
        this.address = address
    }

    override fun onCreate() {
        super.onCreate()

        // With no address set, tv_address keeps its layout text.
        address?.let { bean ->
            findViewById<TextView>(R.id.tv_address).text =
                "收货人：${bean.userName} \n" +
                        "联系电话：${bean.phone} \n" +
                        "收货地址：${bean.province}${bean.city}${bean.area}${bean.address}"
        }

        findViewById<TextView>(R.id.tv_back).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.tv_01).setOnClickListener {
            dismiss()
            // The popup must be built with a RefundInfoActivity as its context, since the refundId
            // forwarded to the next screen is read from it.
            val activity = context as RefundInfoActivity
            val intent = Intent(activity, RefundLogisticsInfoActivity::class.java)
            intent.putExtra("refundId", activity.refundId)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_refund_tips
    }

}
