/*
 * Holds order confirmation data: a delivery address, the available coupons, the goods being
 * ordered and a float sum, plus an if_cart integer flag. Each Goods entry embeds its own Store.
 */
package com.rc.ksb.bean

data class OrderConfirmBean(
    val address: AddressBean,
    val coupon_list: List<CouponBean>,
    val goods_list: List<Goods>,
    val if_cart: Int,
    val sum: Float
){
    /**
     * One ordered item with its amount, price, stock and spec; jingle is typed Any, so it takes
     * any value.
     */
    data class Goods(
        val amount: Int,
        val color_id: Int,
        val created_at: String,
        val goods_commonid: Int,
        val id: Int,
        val image: String,
        val jingle: Any,
        val price: Float,
        val spec_name: String,
        val stock: Int,
        val store: Store,
        val title: String,
        val updated_at: String
    )
    /**
     * Seller record nested in each Goods; close_reason and logo are typed Any.
     */
    data class Store(
        val account_balance: String,
        val close_reason: Any,
        val created_at: String,
        val id: Int,
        val index_data: String,
        val is_recommend: Int,
        val logo: Any,
        val status: Int,
        val store_name: String,
        val updated_at: String,
        val user_id: Int
    )
}
