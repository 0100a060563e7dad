/*
 * Holds one refund record as fixed values: the refund's own ids, states, amounts and timestamps,
 * plus the Order it belongs to, which carries its delivery Address.
 */
package com.rc.ksb.bean

/**
 * As a data class, equals, hashCode, toString and copy are generated from every constructor
 * property. The fields typed Any take a value of any type but never null, so callers must check or
 * cast them before use.
 */
data class RefundBean(
    val amount: Int,
    val buyer_message: Any,
    val created_at: String,
    val express_id: Any,
    val extra: Any,
    val goods_id: Int,
    val goods_state: Int,
    val id: Int,
    val invoice_no: Any,
    val order: Order,
    val orderItem_id: Int,
    val order_id: Int,
    val reason_id: Int,
    val receive_time: Any,
    val refund_amount: String,
    val refund_no: Any,
    val refund_state: Int,
    val refund_type: Int,
    val return_type: Int,
    val ship_time: Any,
    val store_id: Int,
    val supplier_id: Int,
    val supplier_message: String,
    val supplier_state: Int,
    val updated_at: String,
    val user_id: Int
){
    /**
     * Order is nested rather than inner, so it needs no enclosing RefundBean instance. Money
     * values such as total_amount and reduct_price are kept as strings.
     */
    data class Order(
            val address: Address,
            val canceled_at: String,
            val canceled_type: Int,
            val coupon_id: Any,
            val created_at: String,
            val evaluation_state: Int,
            val finished_at: Any,
            val id: Int,
            val order_sn: String,
            val order_state: Int,
            val out_trade_no: String,
            val paid_at: String,
            val payment_code: String,
            val payment_sn: String,
            val reduct_price: String,
            val refund_sn: Any,
            val refund_status: Int,
            val store_id: Int,
            val total_amount: String,
            val updated_at: String,
            val user_id: Int,

            )
    /**
     * Holds the contact details attached to an Order. All three values are non-null strings.
     */
    data class Address(
            val address: String,
            val contact_name: String,
            val contact_phone: String,
    )
}
