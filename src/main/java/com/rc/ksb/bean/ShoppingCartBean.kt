/*
 * Models a cart as stores, each holding cart lines that wrap one goods record, plus a float sum.
 * Store and Cart implement MultiItemEntity with fixed item types 0 and 1, so one multi-type list
 * can mix store rows and cart rows.
 */
package com.rc.ksb.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class ShoppingCartBean(
    val store_list: List<Store>,
    val sum: Float
) {
    data class Store(
        val account_balance: String,
        val cart_list: List<Cart>,
        val close_reason: Any,
        val created_at: String,
        val id: Int,
        val is_recommend: Int,
        val logo: Any,
        val status: Int,
        val store_name: String,
        val updated_at: String,
        val user_id: Int,
        var isChecked: Boolean = false
    ):MultiItemEntity {
        /**
         * Type 0 marks store rows and must differ from Cart's 1 so the adapter can tell the rows
         * apart.
         */
        override val itemType: Int
            get() = 0
    }

    data class Cart(
        var amount: Int,
        val created_at: String,
        val goods: Goods,
        val goods_id: Int,
        val id: Int,
        val store_id: Int,
        val updated_at: String,
        val user_id: Int,
        val storeSpu_id: Int,
        var is_lowerShelf: Boolean = false,
        var isChecked: Boolean = false
    ):MultiItemEntity {
        override val itemType: Int
            get() = 1
    }

    data class Goods(
        val color_id: Int,
        val created_at: String,
        val goods_commonid: Int,
        val id: Int,
        val image: String,
        val jingle: String,
        val price: Float,
        val spec_name: String,
        val spec_value: String,
        val stock: Int,
        val title: String,
        val updated_at: String
    )
}
