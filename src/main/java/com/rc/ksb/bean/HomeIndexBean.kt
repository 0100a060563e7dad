/*
 * Holds the home index data as nested data classes for banners, first categories, special goods,
 * tab items, a newcomer coupon and store coupons. Only newMan_coupon is nullable.
 */
package com.rc.ksb.bean

data class HomeIndexBean(
    val banner_list: List<BannerBean>,
    val first_category: List<FirstCategory>,
    val goods_special: List<SaleGoods>,
    val item_list: List<TabItem>,
    val newMan_coupon: NewcomerCoupon?,
    val store_coupon: List<StoreCoupon>
) {

    /**
     * A pic of null is still allowed; the default of "" applies only when the argument is left
     * out.
     */
    data class FirstCategory(
        val id: Int,
        val name: String,
        val parent_id: Int,
        val pic: String? = "",
        val sort: Int,
        val type_id: Int
    )

    data class SaleGoods(
        val coupon: CouponBean,
        val id: Int,
        val image: String,
        val title: String
    )


    /**
     * resId is the only var here, so it can be set after construction.
     */
    data class TabItem(
        val id: Int,
        val image: String,
        val title: String,
        val type: String,
        var resId:Int//本地标记用的
    )

    data class StoreCoupon(
        val id: Int,
        val logo: String,
        val store_name: String,
        val coupon_id: Int,
        val value: Float
    )
    /**
     * min_amount is a String while value is an Int, so comparing them needs a conversion.
     */
    data class NewcomerCoupon(
        val created_at: String,
        val enabled: Boolean,
        val from: Int,
        val id: Int,
        val min_amount: String,
        val not_after: String,
        val not_before: String,
        val received: Int,
        val store_id: Int,
        val total: Int,
        val type: Int,
        val updated_at: String,
        val used: Int,
        val value: Int
    )
}
