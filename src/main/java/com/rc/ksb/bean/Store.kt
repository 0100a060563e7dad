/*
 * Holds a store's id, name and untyped logo, without the cart fields of ShoppingCartBean.Store.
 */
package com.rc.ksb.bean

data class Store(
    val logo: Any,
    val id: Int,
    val store_name: String
)
