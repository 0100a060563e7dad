package com.rc.ksb.bean

///个性化商品 图片
data class CustomizeGoods(
    val imgShopList: List<ImgShop>
)
