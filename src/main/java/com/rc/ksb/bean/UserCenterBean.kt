/*
 * Bundles one UserBean with integer counts of collections, coupons, footprints and orders in each
 * waiting state.
 */
package com.rc.ksb.bean

data class UserCenterBean(
    val collect_store_num: Int,
    val collect_goods_num: Int,

    val coupon_num: Int,
    val foot_prints_num: Int,
    val user: UserBean,

    val wait_evaluate_num: Int,
    val wait_receive_num: Int,
    val wait_pay_num: Int,
    val wait_send_num: Int
)
