/*
 * Holds one shop listing record as an immutable data class, with its price kept as a String.
 */
package com.rc.ksb.bean

data class ShopList(
    val created_at:String,
    val goods_commonid:Int,
    val head_image:String,
    val id:Int,
    val price:String,
    val relative_path:String,
    val sales_number:Int,
    val store_id:Int,
    val title:String,
    val updated_at:String
)
