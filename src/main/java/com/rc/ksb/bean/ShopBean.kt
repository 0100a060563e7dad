/*
 * Describes a shop as Gson reads it from JSON, with its coupons and a nested list of goods
 * entries.
 */
package com.rc.ksb.bean

import com.google.gson.annotations.SerializedName

/**
 * All fields are read-only except checked, which starts false; the JSON key store_spu fills
 * goodsList.
 */
data class ShopBean(
    val class_name: String,
    val coupons: List<CouponBean>,
    val goods_evaluate: Float,
    val id: Int,
    val logo: String,
    val sales_num: Int,
    val store_name: String,
    val is_collect: Boolean,
    val collect_num: Int,
    val evaluate_num: Int,
    val im_name: String,
    val index_data: String,
    @SerializedName("store_spu") val goodsList: List<GoodsBean>,
    var checked: Boolean=false
) {
    /**
     * One goods entry, tied to its GoodsCommon details.
     */
    data class GoodsBean(
        val created_at: String,
        val goods_commonid: Int,
        val head_image: String,
        val goods_common: GoodsDetail.GoodsCommon,
        val id: Int,
        val price: Float,
        val sales_number: Int,
        val store_id: Int,
        val title: String,
        val updated_at: String
    )
}
