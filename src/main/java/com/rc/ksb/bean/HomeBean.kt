/*
 * Models one page of a paged listing, with page counters and a list of goods entries that each
 * carry their store and report one fixed item type to a multi-type list adapter.
 */
package com.rc.ksb.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class HomeBean(
    val current_page: Int,
    val `data`: List<Data>,
    val from: Int,
    val last_page: Int,
    val per_page: Int,
    val total: Int
) {
    data class Data(
        val created_at: String,
        val goods_commonid: Int,
        val head_image: String,
        val id: Int,
        val store: Store,
        val store_id: Int,
        val title: String,
        val price: String,
        val sales_number: Int,
        val updated_at: String
    ) : MultiItemEntity {
        /**
         * The getter returns 3 for every entry, so the adapter shows all of them with whatever
         * layout is registered for type 3.
         */
        override val itemType: Int get() {
            return 3
        }
    }

    data class Store(
        val close_reason: Any,
        val created_at: String,
        val id: Int,
        val logo: String,
        val recommend: Int,
        val status: Int,
        val store_name: String,
        val updated_at: String,
        val user_id: Int
    )
}
