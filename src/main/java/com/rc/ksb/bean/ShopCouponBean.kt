/*
 * Holds one page of coupon results along with its paging counters.
 */
package com.rc.ksb.bean

data class ShopCouponBean(
    val current_page: Int,
    val data: List<CouponBean>,
    val from: Int,
    val last_page: Int,
    val per_page: String,
    val total: Int
)
