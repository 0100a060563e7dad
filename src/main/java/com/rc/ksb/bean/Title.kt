/*
 * Entry type for a multi-item list adapter.
 */
package com.rc.ksb.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class Title(val title: String) : MultiItemEntity {
    /**
     * Constant 2 gives every Title the same adapter view type.
     */
    override val itemType get() = 2
}
