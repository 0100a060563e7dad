/*
 * RecyclerView layout manager that lays out every item on each layout pass, wrapping rows at the
 * width, and shifts the items up by scrollOffset. onLayoutChildren records contentHeight, and
 * scrollVerticallyBy clamps against it, so scrolling is bounded by the latest layout.
 */
package com.rc.ksb.ui.home.child

import androidx.recyclerview.widget.RecyclerView

/**
 * Lays the items left to right in rows that wrap at the RecyclerView's width, and scrolls the rows
 * vertically.
 */
class FlowLayoutManager : RecyclerView.LayoutManager() {

    /**
     * Pixels the content is scrolled up, kept from 0 to contentHeight minus height.
     */
    private var scrollOffset = 0
    private var contentHeight = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun isAutoMeasureEnabled(): Boolean = true

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val maxRight = width - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (position in 0 until state.itemCount) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val params = view.layoutParams as RecyclerView.LayoutParams
            val w = getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin
            val h = getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin
            // Rows touch, with only margins and decorations between them; the x > paddingLeft test
            // keeps an oversized item on its own row.
            if (x > paddingLeft && x + w > maxRight) {
                x = paddingLeft
                y += rowHeight
                rowHeight = 0
            }
            layoutDecoratedWithMargins(view, x, y - scrollOffset, x + w, y + h - scrollOffset)
            x += w
            rowHeight = maxOf(rowHeight, h)
        }
        contentHeight = y + rowHeight + paddingBottom
        // Pulls the scroll back when the content shrinks: offset 300, content 900 and height 800
        // give maxOffset 100, so the children move down 200.
        val maxOffset = maxOf(0, contentHeight - height)
        if (scrollOffset > maxOffset) {
            offsetChildrenVertical(scrollOffset - maxOffset)
            scrollOffset = maxOffset
        }
    }

    override fun canScrollVertically(): Boolean = true

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        // Clamping makes the returned value show RecyclerView where an edge is hit: offset 50 and
        // dy -80 give target 0 and consumed -50.
        val target = (scrollOffset + dy).coerceIn(0, maxOf(0, contentHeight - height))
        val consumed = target - scrollOffset
        scrollOffset = target
        offsetChildrenVertical(-consumed)
        return consumed
    }
}
