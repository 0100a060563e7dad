/*
 * Holds one goods item's detail as nested data classes: banners, shared goods fields, a per-item
 * record, its store and a list of spec variants. Only is_collect and isSelect are var, both
 * defaulting to false.
 */
package com.rc.ksb.bean

data class GoodsDetail(
    val banner: List<BannerBean>,
    val goods_common: GoodsCommon,
    val goods_detail: GoodsDetailX,
    val store: Store,
    val spec_goods_list:List<SpecDetail>
) {
    /**
     * Prices here are Strings, unlike SpecDetail.price, a Float; sell_time and both remark fields
     * are typed Any, so check their type before use.
     */
    data class GoodsCommon(
        val brand_id: Int,
        val cost_price: String,
        val created_at: String,
        val freight: String,
        val gc_1: Int,
        val gc_2: Int,
        val gc_3: Int,
        val goods_body: String,
        val id: Int,
        val jingle: String,
        val market_price: String,
        val name: String,
        val picture: String,
        val price: String,
        val receive_state: Int,
        val sell_time: Any,
        val spec_name: String,
        val spec_value: String,
        val state: Int,
        val state_remark: Any,
        val supplier_id: Int,
        val transport_id: Int,
        val type_id: Int,
        val updated_at: String,
        val verify: Int,
        val verify_remark: Any,
        val spec:List<Spec>
    )

    /**
     * is_collect takes part in equals and hashCode, so flipping it makes earlier copies compare
     * unequal.
     */
    data class GoodsDetailX(
        val created_at: String,
        val goods_commonid: Int,
        val head_image: String,
        val id: Int,
        val store_id: Int,
        val title: String,
        val updated_at: String,
        val sales_number: Int,
        val collect_number: Int,
        var is_collect: Boolean = false

    )

    data class Store(
        val close_reason: String,
        val created_at: String,
        val id: Int,
        val logo: String,
        val recommend: Int,
        val status: Int,
        val store_name: String,
        val updated_at: String,
        val user_id: Int,
        val goods_num: Int,
        val sales_num: Int,
        val im_name: String,
        val service_level: String,
        val deliver_level: String
    )


    data class SpecDetail(
        val id: Int,
        val img_url: String,
        val price: Float,
        val spec: String,
        val stock: Int,
        val title: String
    )

    data class Spec(
        val name: String,
        val spec_values: List<SpecValue>
    )

    /**
     * isSelect is in equals and hashCode, so toggling it can lose a SpecValue held in a hash set
     * or map key.
     */
    data class SpecValue(
        val id: Int,
        val name: String,
        var isSelect: Boolean = false
    )

}
