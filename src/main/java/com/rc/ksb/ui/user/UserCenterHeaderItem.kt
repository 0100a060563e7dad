/*
 * Header entry typed TYPE_GOOD_THINGS_TITLE, put first in the goods grid, spanning both columns.
 */
package com.rc.ksb.ui.user

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.rc.ksb.ui.shoppingcart.adapter.ShoppingCartAdapter

class UserCenterHeaderItem : MultiItemEntity {
    override val itemType: Int
        get() = ShoppingCartAdapter.TYPE_GOOD_THINGS_TITLE
}
