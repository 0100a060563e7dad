package com.rc.ksb

import android.content.Context
import androidx.appcompat.widget.AppCompatButton
import com.lxj.xpopup.core.CenterPopupView
import unnamed.ConfirmListener
import unnamed.ViewIds

class UpdateView(context: Context) : CenterPopupView(context) {

    private var confirmListener: ConfirmListener? = null

    fun setTitle(text: String): UpdateView {
        return this
    }

    fun setContent(content: String): UpdateView {
        return this
    }

    fun setConfirmListener(confirmListener: ConfirmListener): UpdateView {
        this.confirmListener = confirmListener
        return this
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_update_view
    }

    override fun v() {
        super.v()
        // Wire the update button to the confirm listener
        findViewById<AppCompatButton>(ViewIds.btn_update).setOnClickListener {
            confirmListener?.onConfirm()
            k()
        }
    }
}
