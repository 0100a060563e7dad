/*
 * Groups picture and state strings with ShopList and PositionSize lists.
 */
package com.rc.ksb.bean

data class ImgShop(
  val pic: String,
  val shoplist: List<ShopList>,
  val state: String,
         val list:List<PositionSize>
)
