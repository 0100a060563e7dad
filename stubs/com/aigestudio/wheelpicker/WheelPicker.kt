// Stand-in for AigeStudio's WheelPicker (com.aigestudio.wheelpicker), which no reachable registry serves.
// Shows the items as a column of rows; tapping a row selects it and paints it in the selected-item colour.
package com.aigestudio.wheelpicker

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class WheelPicker(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    var currentItemPosition = 0
        private set
    private var selectedItemTextColor = Color.BLACK
    var data: List<*> = emptyList<Any>()
        set(value) {
            field = value
            currentItemPosition = 0
            showItems()
        }

    init {
        orientation = VERTICAL
    }

    fun setSelectedItemTextColor(color: Int) {
        selectedItemTextColor = color
        showItems()
    }

    private fun showItems() {
        removeAllViews()
        data.forEachIndexed { position, item ->
            addView(TextView(context).apply {
                text = item.toString()
                gravity = Gravity.CENTER
                setPadding(0, 24, 0, 24)
                setTextColor(if (position == currentItemPosition) selectedItemTextColor else Color.GRAY)
                setOnClickListener {
                    currentItemPosition = position
                    showItems()
                }
            })
        }
    }
}
