/*
 * Builds a two-column table of label and value text rows. setList creates one row per list element
 * but reads only the list's size: every row gets the same fixed label and value text.
 */
package com.rc.ksb.ui.goods.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import unnamed.DisplayUtils

class GoodsInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : TableLayout(context, attrs) {

    init {
        // A four-element list produces four rows as soon as the view is constructed.
        setList(arrayListOf(1, 2, 3, 4))
    }

    fun setList(list: List<Any>) {
        // Rows from an earlier call are removed, so the row count always equals the latest list
        // size.
        removeAllViews()
        for (i in 0 until list.size) {
            val tableRow = TableRow(context)
            val textTitle = TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
                setTextColor(Color.parseColor("#ff989898"))
                text = "品牌"
                // A fixed width of five ems keeps the label column aligned across rows.
                setEms(5)
                // 8 dp is converted to pixels for the top and bottom padding, which sets each
                // row's height.
                setPadding(0, DisplayUtils.dpToPx(context, 8F), 0, DisplayUtils.dpToPx(context, 8F))
            }
            tableRow.addView(textTitle)
            val textContent = TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
                setTextColor(Color.parseColor("#ff333333"))
                text = "高邮大麻鸭"
            }
            tableRow.gravity = Gravity.CENTER_VERTICAL
            tableRow.addView(textContent)
            addView(tableRow)
        }

    }
}
