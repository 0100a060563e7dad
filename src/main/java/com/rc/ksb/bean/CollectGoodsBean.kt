/*
 * Describes one collected goods record with its store, pivot data, title and price; checked
 * defaults to false and holds list selection.
 */
package com.rc.ksb.bean

data class CollectGoodsBean(
    val goods_commonid: Int,
    val head_image: String,
    val id: Int,
    val pivot: Pivot,
    val store: Store,
    val store_id: Int,
    val title: String,
    var checked: Boolean = false,
    val price: String,
    val is_lowerShelf: Boolean=false,///是否下架
)
