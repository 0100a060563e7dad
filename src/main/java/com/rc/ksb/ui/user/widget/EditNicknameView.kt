/*
 * Bottom popup for editing a nickname. setNickname must be called before the popup is created,
 * because onCreate copies the stored value into the input only once. Save puts the current input
 * text in the clicked view's tag, calls the save listener and closes the popup.
 */
package com.rc.ksb.ui.user.widget

import android.content.Context
import android.view.View

import com.lxj.xpopup.core.BottomPopupView
import com.rc.ksb.R

import kotlinx.android.synthetic.main.view_popup_edit_nickname.view.*

class EditNicknameView(context: Context) : BottomPopupView(context) {

    private var nickname : String = ""

    private var onSaveListener: View.OnClickListener? = null

    fun setOnSaveListener(listener: View.OnClickListener) = apply {
        onSaveListener = listener
    }

    fun setNickname(nickname: String?) = apply {
        // A null argument keeps the previous value, which starts as an empty string.
        nickname?.run {
            this@EditNicknameView.nickname = nickname

        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_edit_nickname
    }

    override fun onCreate() {
        super.onCreate()

        et_input.setText(nickname)
        et_input.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Moves the cursor to the end of the text when the field gains focus, so typing
                // appends to the existing nickname.
                et_input.setSelection(et_input.text.length)
            }
        }
        btn_save.setOnClickListener {
            it.tag = et_input.text.toString()

            onSaveListener?.onClick(it)
            dismiss()
        }

        // 取消
        iv_cancel.setOnClickListener {
            dismiss()
        }
    }
}
