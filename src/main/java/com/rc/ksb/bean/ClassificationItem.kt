/*
 * Category entry for a multi-item list, with text, id, optional picture and a selection flag.
 */
package com.rc.ksb.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * 分类数据
 */
data class ClassificationItem(
    val text: String,
    val id: Int,
    val pic: String? = "",
    var isSelected: Boolean = false,
) : MultiItemEntity {
    /**
     * Constant 0, so every instance shares one view type.
     */
    override val itemType: Int get() = 0
}
