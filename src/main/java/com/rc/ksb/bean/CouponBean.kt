/*
 * Describes a coupon with its value, min_amount, not_before to not_after window, total, received
 * and used counts, and its store; the var flags hold per-user state.
 */
package com.rc.ksb.bean

data class CouponBean(
    val created_at: String,
    val enabled: Boolean,
    val id: Int,
    val min_amount: Float,
    val not_after: String,
    val not_before: String,
    val received: Int,
    val total: Int,
    val type: Int,
    val from: Int,
    val updated_at: String,
    val used: Int,
    val value: Float,
    ///是否已领取
    var is_received: Boolean,
    ///是否已使用
    var is_used: Boolean,
    ///是否可用
    var can_use : Boolean,
    var store: Store,
)
