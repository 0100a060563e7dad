/*
 * Sets how many of the grid's two columns a row takes: recommended goods take one column each, and
 * every other row takes both.
 */
package com.rc.ksb.ui.shoppingcart

import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.listener.GridSpanSizeLookup
import com.rc.ksb.ui.shoppingcart.adapter.ShoppingCartAdapter

object SpanSizeLookup : GridSpanSizeLookup {
    override fun getSpanSize(gridLayoutManager: GridLayoutManager, viewType: Int, position: Int): Int {
        // 类型3的项占一列，其余占满两列
        return if (ShoppingCartAdapter.TYPE_GOOD_THINGS == viewType) {
            1
        } else 2
    }
}
