/*
 * Multi-type list adapter that maps each item's runtime class to a view type: HomeBean.Data to 1,
 * ShopList to 2 and anything else to 0. It registers three item providers for rendering and gets
 * paging footer support from LoadMoreModule.
 */
package com.rc.ksb.ui.shop.adpter

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.ShopList

import unnamed.CustomizeShopImgProvider
import unnamed.GoodsProvider
import unnamed.ShopListProvider

/**
 * 商城商品列表适配器
 */
class ShopGoodsAdapter : BaseProviderMultiAdapter<Any>(ArrayList()), LoadMoreModule {
    init {
        addItemProvider(CustomizeShopImgProvider())//首个图片
        addItemProvider(GoodsProvider())//商品列表
        addItemProvider(ShopListProvider())
    }

    override fun getItemType(data: List<Any>, position: Int): Int {
        val any = data[position]
        // Type 0 is the catch-all, so any unrecognised item class lands there.
        return when (any) {
            is HomeBean.Data -> 1
            is ShopList -> 2
            else -> 0
        }
    }
}
