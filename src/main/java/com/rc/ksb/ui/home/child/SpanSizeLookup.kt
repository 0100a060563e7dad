package com.rc.ksb.ui.home.child

import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.listener.GridSpanSizeLookup

object SpanSizeLookup : GridSpanSizeLookup {
    override fun getSpanSize(gridLayoutManager: GridLayoutManager, viewType: Int, position: Int): Int {
        // Item types: 1 secondary class, 2 title, 3 goods; anything else spans the full row
        return when (viewType) {
            // Spans out of 10: title 10, class 2 (five per row), goods 5 (two per row).
            2 -> 10
            1 -> 2
            3 -> 5
            else -> 10
        }
    }
}
