/*
 * Sets span sizes for the two-column footer grid: TYPE_GOOD_THINGS cells take one column, and
 * every other view type spans both columns.
 */
package com.rc.ksb.ui.user

import androidx.recyclerview.widget.GridLayoutManager

import com.chad.library.adapter.base.listener.GridSpanSizeLookup
import com.rc.ksb.ui.shoppingcart.adapter.ShoppingCartAdapter

object FooterSpanSizeLookup : GridSpanSizeLookup {
    override fun getSpanSize(
        gridLayoutManager: GridLayoutManager,
        viewType: Int,
        position: Int
    ): Int {
        return if (viewType == ShoppingCartAdapter.TYPE_GOOD_THINGS) 1 else 2
    }
}
