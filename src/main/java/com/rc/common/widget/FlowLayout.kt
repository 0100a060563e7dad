/*
 * setData rebuilds the children, and each tag's click handler reads the shared isSelect flag and
 * listener at tap time. onMeasure and onLayout walk the visible children with the same wrap test
 * and the same 8dp gap between tags and between rows. The size measured therefore matches the
 * positions laid out when the view gets the width it measured. GONE children take no space in
 * either pass.
 */
package com.rc.common.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * Lays one tag (TextView) per string in rows that wrap at the layout's width. A tap reports the
 * tag's text; with isSelect on, the tapped tag also toggles its selected state and is the only
 * selected tag of this layout.
 */
class FlowLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    fun interface OnItemClickListener {
        fun onItemClick(view: View, text: String)
    }

    /**
     * Read on each tap, so changing it also affects tags that already exist.
     */
    var isSelect = false
    private var listener: OnItemClickListener? = null
    /**
     * The gap between tags in a row and between rows, converted to px once at construction.
     */
    private val spacing = dp(8f)

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun setItems(items: List<String>, @ColorInt textColor: Int, @DrawableRes background: Int) {
        setData(items, ColorStateList.valueOf(textColor), background, 14f)
    }

    fun setData(items: List<String>, textColor: ColorStateList?, @DrawableRes background: Int, textSize: Float) {
        // Old tags go away with their selected state, so a new list starts with nothing selected.
        removeAllViews()
        for (item in items) {
            val tag = TextView(context)
            tag.text = item
            // A null color keeps the TextView's default text color.
            textColor?.let { tag.setTextColor(it) }
            tag.setBackgroundResource(background)
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            tag.setPadding(dp(12f), dp(5f), dp(12f), dp(5f))
            tag.setOnClickListener { view ->
                if (isSelect) {
                    // Taken before every tag is cleared, so tapping the selected tag leaves no tag
                    // selected.
                    val selected = !view.isSelected
                    for (i in 0 until childCount) getChildAt(i).isSelected = false
                    view.isSelected = selected
                }
                listener?.onItemClick(view, item)
            }
            addView(tag, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An UNSPECIFIED width sets no wrap limit, so all tags go on one row.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var rowHeight = 0
        var height = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The x > 0 test puts a tag wider than the row on a row of its own, with no empty row
            // before it.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                height += rowHeight + spacing
                x = 0
                rowHeight = 0
            }
            x += child.measuredWidth + spacing
            // The trailing gap is left out: tags of 40 and 60 px with an 8 px gap give x 116 and
            // widest 108.
            widest = maxOf(widest, x - spacing)
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // Adds the last row, which the loop never closes; with no visible child the height stays
        // 0.
        height += rowHeight
        setMeasuredDimension(
            resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // x starts at paddingLeft, so this edge gives the same usable width that onMeasure used.
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            if (x > paddingLeft && x + child.measuredWidth > maxRight) {
                y += rowHeight + spacing
                x = paddingLeft
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + spacing
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
}
