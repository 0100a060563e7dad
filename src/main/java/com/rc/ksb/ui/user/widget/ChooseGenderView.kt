/*
 * Bottom popup that shows a two-entry wheel and passes the chosen entry to a caller-supplied
 * listener. The listener must be set before the popup is created. On confirm, the chosen text is
 * stored in the clicked view's tag, the listener runs, and then the popup closes; cancel only
 * closes it.
 */
package com.rc.ksb.ui.user.widget

import android.content.Context
import android.view.View

import androidx.core.content.ContextCompat

import com.lxj.xpopup.core.BottomPopupView
import com.rc.ksb.R

import kotlinx.android.synthetic.main.view_popup_choose_gender.view.*

class ChooseGenderView(context: Context) : BottomPopupView(context) {

    private var onConfirmListener: View.OnClickListener? = null

    fun setOnConfirmListener(listener: View.OnClickListener) = apply {
        onConfirmListener = listener
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_choose_gender
    }

    override fun onCreate() {
        super.onCreate()

        // 确定按钮
        tv_submit.setOnClickListener {
            // 选中的内容写入到 it 的 tag属性中
            it.tag = wheelPicker.data[wheelPicker.currentItemPosition]
            // The listener receives the confirm button itself, so it reads the choice from its
            // tag.
            onConfirmListener?.onClick(it)

            dismiss()
        }

        // 取消按钮
        tv_cancel.setOnClickListener {
            dismiss()
        }

        // 设置选择器相关属性
        wheelPicker.data = arrayListOf("男", "女")
        wheelPicker.setSelectedItemTextColor(
            ContextCompat.getColor(
                context,
                R.color.main_color
            )
        )
    }
}
