/*
 * Defines a center popup that inflates view_popup_update_view; tapping its update button calls the
 * confirm listener and then closes the popup. Each setter returns the same view, so calls can be
 * chained before the popup is shown.
 */
package com.rc.ksb

import android.content.Context
import androidx.appcompat.widget.AppCompatButton
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnConfirmListener

class UpdateView(context: Context) : CenterPopupView(context) {

    /**
     * This stays null until setConfirmListener is called; a tap in that state only dismisses the
     * popup.
     */
    private var confirmListener: OnConfirmListener? = null

    fun setTitle(text: String): UpdateView {
        return this
    }

    fun setContent(content: String): UpdateView {
        return this
    }

    fun setConfirmListener(confirmListener: OnConfirmListener): UpdateView {
        this.confirmListener = confirmListener
        return this
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_update_view
    }

    override fun onCreate() {
        super.onCreate()
        // Wire the update button to the confirm listener
        findViewById<AppCompatButton>(R.id.btn_update).setOnClickListener {
            confirmListener?.onConfirm()
            dismiss()
        }
    }
}
