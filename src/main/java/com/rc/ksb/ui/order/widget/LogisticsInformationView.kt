/*
 * Vertical LinearLayout that is rebuilt from a list. Each entry becomes a row with a 30dp marker
 * column and a text column that takes the rest of the width. The first entry gets the current-step
 * icon and darker text. The marker's line stretches to the row's height, so it runs down to the
 * next dot.
 */
package com.rc.ksb.ui.order.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.rc.ksb.R
import com.rc.ksb.bean.LogisticsData

/**
 * The tracking timeline of a shipment, newest first: a dot and a connecting line on the left, the
 * station text and its time on the right. The newest entry is marked and drawn darker.
 */
class LogisticsInformationView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    fun setLogisticsDataList(list: List<LogisticsData>) {
        // Rows are recreated on each call; an empty list leaves the view empty.
        removeAllViews()
        list.forEachIndexed { index, data ->
            val row = LinearLayout(context)
            val marker = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = android.view.Gravity.CENTER_HORIZONTAL
            }
            marker.addView(ImageView(context).apply {
                setImageResource(if (index == 0) R.drawable.ic_logistics_info_current else R.drawable.ic_logistics_info_start)
            }, LayoutParams(dp(14), dp(14)))
            marker.addView(View(context).apply {
                setBackgroundColor(Color.parseColor("#E5E5E5"))
                // INVISIBLE rather than GONE, so the last row keeps its layout while no line
                // trails past the final dot.
                visibility = if (index == list.size - 1) View.INVISIBLE else View.VISIBLE
            }, LayoutParams(dp(1), 0, 1f))
            // MATCH_PARENT makes the marker as tall as the row, whose height the text column sets.
            row.addView(marker, LayoutParams(dp(30), LayoutParams.MATCH_PARENT))

            val texts = LinearLayout(context).apply {
                orientation = VERTICAL
                // The bottom padding spaces one entry from the next and gives the line length
                // between dots.
                setPadding(0, 0, dp(12), dp(16))
            }
            texts.addView(TextView(context).apply {
                text = data.content
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setTextColor(Color.parseColor(if (index == 0) "#333333" else "#999999"))
            })
            texts.addView(TextView(context).apply {
                text = data.time
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(Color.parseColor("#9A9A9A"))
            })
            row.addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
