/*
 * Holds one order's details as immutable values: the order's own states and amounts, a delivery
 * Address, a list of Cart line items (each with its Goods and an optional Refund), and the Store.
 * The nested types are reached only through the outer class's fields. As data classes, all of them
 * get equals, hashCode and copy built from every constructor property.
 */
package com.rc.ksb.bean

/**
 * The Any fields are non-nullable, so whatever builds this must supply a value for each of them.
 */
data class OrderDetailBean(
    val address: Address,
    val canceled_at: Any,
    val canceled_type: Int,
    val coupon_id: Any,
    val created_at: String,
    val evaluation_state: Int,
    val finished_at: Any,
    val id: Int,
    val items: List<Cart>,
    val order_sn: String,
    val order_state: Int,
    val out_trade_no: Any,
    val paid_at: String,
    val payment_code: String,
    val payment_sn: String,
    val reduct_price: Float,
    val refund_sn: Any,
    val refund_status: Int,
    val store_id: Int,
    val total_amount: Float,
    val goods_amount: Float,
    val updated_at: String,
    val user_id: Int,
    val is_close: Int,
    val store: Store
) {
    data class Address(
        val address: String,
        val contact_name: String,
        val contact_phone: String
    )

    /**
     * In the whole file, refund and item_refund are the only nullable fields; an item without a
     * refund holds null in both.
     */
    data class Cart(
        val amount: Int,
        val created_at: String,
        val goods: Goods,
        val goods_commonid: Int,
        val goods_id: Int,
        val id: Int,
        val order_id: Int,
        val pay_price: Float,
        val price: Float,
        val sg_id: Int,
        val updated_at: String,
        val refund: Any?,//退款
        val item_refund: Refund?,//退款
    )

    data class Refund(val id: Int, val msg: String)

    data class Goods(
        val id: Int,
        val image: String,
        val price: Float,
        val spec_name: String,
        val title: String
    )

    /**
     * im_name is a non-null String.
     */
    data class Store(
        val close_reason: Any,
        val created_at: String,
        val id: Int,
        val is_recommend: Int,
        val logo: Any,
        val status: Int,
        val store_name: String,
        val updated_at: String,
        val user_id: Int,
        val im_name: String//用户im账号
    )
}
