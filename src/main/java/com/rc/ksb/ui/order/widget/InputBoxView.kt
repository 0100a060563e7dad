/*
 * Wraps an inflated text field with a live character counter and exposes the typed text through
 * getText. The view registers itself as the field's TextWatcher, so each edit updates tv_count
 * through onTextChanged.
 */
package com.rc.ksb.ui.order.widget

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.rc.ksb.R

class InputBoxView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr), TextWatcher {


    init {
        LayoutInflater.from(context).inflate(R.layout.view_input_box, this)
        findViewById<EditText>(R.id.et_input).addTextChangedListener(this)
    }

    /**
     * Returns the current contents as a plain string, which is empty when nothing has been typed.
     */
    fun getText(): String {
        return findViewById<EditText>(R.id.et_input).text.toString()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {  }

    @SuppressLint("SetTextI18n")
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // 显示已输入字数，达到100时变色
        val length = findViewById<EditText>(R.id.et_input).text.length
        if (length >= 100) {
            findViewById<TextView>(R.id.tv_count).text = "${length}/100"
            findViewById<TextView>(R.id.tv_count).setTextColor(
                ContextCompat.getColor(context, R.color.main_color)
            )
        } else {
            findViewById<TextView>(R.id.tv_count).text = "${length}/100"
        }
    }

    override fun afterTextChanged(s: Editable?) { }
}
