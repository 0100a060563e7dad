/*
 * Holds shipment-tracking data as immutable nested data classes: a list of deliveries, each with
 * an address, goods, a shipping code and a carrier trace list, plus a store record.
 */
package com.rc.ksb.bean

data class LogisticsInfo(
    val deliver_info: List<DeliverInfo>,
    val store: Store
) {
    data class DeliverInfo(
        val address: Address,
        val deliver_info: DeliverInfoX,
        val express_name: String,
        val goods_info: GoodsInfo,
        val shipping_code: String
    )

    data class Address(
        val address: String,
        val contact_name: String,
        val contact_phone: String
    )

    /**
     * Held in DeliverInfo's own deliver_info field, not in the outer deliver_info list, which
     * holds DeliverInfo.
     */
    data class DeliverInfoX(
        val EBusinessID: String,
        val LogisticCode: String,
        val ShipperCode: String,
        val State: String,
        val Success: Boolean,
        val Traces: List<Trace>
    )

    /**
     * AcceptTime is a plain String, so this type does no date parsing or ordering.
     */
    data class Trace(
        val AcceptStation: String,
        val AcceptTime: String
    )

    data class GoodsInfo(
        val image: String,
        val title: String
    )

    data class Store(
        val id: Int,
        val im_name: String
    )
}
