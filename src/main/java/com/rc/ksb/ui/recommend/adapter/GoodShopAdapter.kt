/*
 * Binds one shop card per ShopBean: name, category tag, total sales, a rating line, up to two
 * coupon labels, a button that opens ShopActivity, and a horizontal strip of at most three goods.
 * Each bind gives the strip a new ImageTextAdapter, while the RecyclerView and its single spacing
 * decoration belong to the recycled row view. Taps inside the strip go to that inner adapter's
 * listener, which opens GoodsDetailActivity with the tapped goods id as "goodId".
 */
package com.rc.ksb.ui.recommend.adapter

import android.content.Intent
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.ShopBean
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.rc.ksb.ui.shop.ShopActivity
import unnamed.DisplayUtils
import unnamed.NumberFormatter

class GoodShopAdapter : BaseQuickAdapter<ShopBean,BaseViewHolder>(R.layout.recycler_item_good_shop){


    override fun convert(helper: BaseViewHolder, item: ShopBean) {
        helper.setText(R.id.tv_shop,item.store_name)
            .setText(R.id.tv_tag,item.class_name)
            .setText(R.id.tv_sales_volume,"总销量 "+item.sales_num)
        // A goods_evaluate above zero is shown as a rounded percentage, while zero or a negative
        // value falls back to the no-rating text.
        if (item.goods_evaluate>0){
            helper.setText(R.id.tv_evaluation,"好评度"+ NumberFormatter.round(item.goods_evaluate)+"%")
        }else{
            helper.setText(R.id.tv_evaluation,"暂无评价")
        }
        // Coupon labels cover three cases: an empty list hides both, one coupon shows only the
        // first label, and two or more show the first two and ignore the rest; each label gives
        // the minimum amount, then the discount value.
        if (item.coupons.isEmpty()){
            helper.setVisible(R.id.tv_01,false)
            helper.setVisible(R.id.tv_02,false)
        }else if (item.coupons.size==1){
            helper.setText(R.id.tv_01,"满"+item.coupons[0].min_amount+"减"+item.coupons[0].value)
            helper.setVisible(R.id.tv_01,true)
            helper.setVisible(R.id.tv_02,false)
        }else if (item.coupons.size>=2){
            helper.setText(R.id.tv_01,"满"+item.coupons[0].min_amount+"减"+item.coupons[0].value)
            helper.setText(R.id.tv_02,"满"+item.coupons[1].min_amount+"减"+item.coupons[1].value)
            helper.setVisible(R.id.tv_01,true)
            helper.setVisible(R.id.tv_02,true)
        }
        helper.getView<View>(R.id.tv_go_shop).setOnClickListener {
            val intent= Intent(context,ShopActivity::class.java)
            intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("shopId",item.id)
            context.startActivity(intent)
        }
        val adapter=ImageTextAdapter()
        // Only the first three goods are shown, which matches the three positions the spacing
        // decoration handles; a list of five goods becomes subList(0, 3).
        if (item.goodsList.size>3){
            adapter.setNewData(item.goodsList.subList(0, 3) as MutableList<ShopBean.GoodsBean>)
        }else{
            adapter.setNewData(item.goodsList as MutableList<ShopBean.GoodsBean>)
        }
        val recyclerView=helper.getView<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager=LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)
        // 只在第一次添加ItemDecoration
        if (recyclerView.itemDecorationCount == 0) {
            // Rows are recycled, so without the count check each rebind would add one more
            // decoration and the offsets would add up.
            recyclerView.addItemDecoration(createSpacingDecoration())
        }
        recyclerView.adapter=adapter
        adapter.setOnItemClickListener { baseAdapter, view, position ->
            val data = (baseAdapter as ImageTextAdapter).getItem(position)
            val intent= Intent(context,GoodsDetailActivity::class.java)
            intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("goodId",data.id)
            context.startActivity(intent)
        }

    }

    /**
     * Builds the offsets for the three-item strip, with 12dp as the full gap and half of it on
     * each side between items. With spacePx of 36, position 0 gets 36 left and 18 right, position
     * 1 gets 18 on both sides, and position 2 gets 18 left and 36 right, so neighbouring items sit
     * 36 apart. Positions past 2 match no branch and keep zero offsets.
     */
    fun createSpacingDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val position = parent.getChildLayoutPosition(view)
                val spacePx = DisplayUtils.dpToPx(context, 12f) // 12dp间隔

                when (position) {
                    0 -> {
                    // 第一个条目：左边12dp（屏幕边缘），右边6dp（逐渐间隔）
                    outRect.left = spacePx
                    outRect.right = spacePx/2
                }
                    1 -> {
                    // 第二个条目：左右都为6dp（逐渐间隔）
                    outRect.left = spacePx/2
                    outRect.right = spacePx/2
                }
                    2 -> {
                    // 第三个条目：左边6dp（逐渐间隔），右边12dp（屏幕边缘）
                    outRect.left = spacePx/2
                    outRect.right = spacePx
                }
            }
            }
        }
    }
}
