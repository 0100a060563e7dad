/*
 * Record with parent_id and a sub list, usable in multi-type adapters.
 */
package com.rc.ksb.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class SecondaryClassBean(
    val id: Int,
    val level: Int,
    val name: String,
    val parent_id: Int,
    val pic: String,
    val sort: Int,
    val sub: List<Any>,
    val type_id: Int
) : MultiItemEntity {
    /**
     * Always 1, so every instance gets the same view type.
     */
    override val itemType: Int
        get() = 1

}
