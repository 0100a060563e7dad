/*
 * Holds one goods entry with store, sales count and image; price and timestamps are strings.
 */
package com.rc.ksb.bean

data class HomeItemGoods(
  val created_at: String,
  val goods_commonid: Int,
  val head_image: String,
  val id: Int,
  val sales_number: Int,
  val store_id: Int,
  val store_name: String,
  val title: String,
  val price: String,
  val updated_at: String
)
