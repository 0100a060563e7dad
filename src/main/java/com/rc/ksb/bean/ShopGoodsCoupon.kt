/*
 * Holds one coupon record with its store and listed goods; only is_received is mutable, so it can
 * change after construction.
 */
package com.rc.ksb.bean

data class ShopGoodsCoupon(
    val created_at: String,
    val enabled: Boolean,
    val from: Int,
    val goods: List<Good>,
    val id: Int,
    val min_amount: Float,
    val not_after: String,
    val not_before: String,
    val received: Int,
    val store: Store,
    val store_id: Int,
    val total: Int,
    val type: Int,
    val updated_at: String,
    val used: Int,
    val value: Float,
    var is_received: Boolean
) {
    /**
     * One listed goods item, with its price kept as a String.
     */
    data class Good(
        val head_image: String,
        val id: Int,
        val price: String,
        val title: String
    )
}
