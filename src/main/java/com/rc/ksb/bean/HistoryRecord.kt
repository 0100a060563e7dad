/*
 * Models history records grouped by enter_time, each holding Info entries, with both implementing
 * MultiItemEntity under different item types so one list can mix group rows and entry rows.
 */
package com.rc.ksb.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class HistoryRecord(
    val enter_time: String,
    val info: List<Info>
): MultiItemEntity {
    /**
     * Fixed type 0 marks a group row, while each Info reports 1.
     */
    override val itemType: Int  get() = 0

    data class Info(
        val created_at: String,
        val goods_common: GoodsCommon?,
        val goods_commonid: Int,
        val goods_mid_id: Int,
        val id: Int,
        val sg: Sg?,
        val store: Store,
        val store_id: Int,
        val updated_at: String,
        val user_id: Int,
        var checked: Boolean = false
    ): MultiItemEntity {
        override val itemType: Int get() = 1
    }

    data class GoodsCommon(
        val id: Int,
        val price: String
    )

    data class Sg(
        val head_image: String = "",
        val id: Int,
        val title: String
    )

    data class Store(
        val id: Int,
        val store_name: String
    )
}
