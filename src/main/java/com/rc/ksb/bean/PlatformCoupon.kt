/*
 * Holds one page of coupons alongside the paging counters.
 */
package com.rc.ksb.bean

data class PlatformCoupon(
    val current_page: Int,
    val `data`: List<CouponBean>,
    val from: Int,
    val last_page: Int,
    val per_page: Int,
    val total: Int
)
