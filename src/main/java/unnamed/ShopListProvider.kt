/*
 * Binds a goods cell for ShopList items, the same way the shop page's goods cell binds
 * HomeBean.Data. convert and onClick act only on ShopList and leave any other item untouched. A
 * click passes the item's id under "goodId" to GoodsDetailActivity.
 */
package unnamed

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.ShopList
import com.rc.ksb.ui.goods.GoodsDetailActivity

/**
 * A goods cell of a custom shop page (item view type 2): picture, title, price and sales; a tap
 * opens the goods.
 */
class ShopListProvider : BaseItemProvider<Any>() {

    override val itemViewType: Int
        get() = 2

    override val layoutId: Int
        get() = R.layout.recycler_item_shop_goods

    override fun convert(helper: BaseViewHolder, data: Any) {
        if (data !is ShopList) return
        // The loading drawable covers the picture while it loads, and the error drawable shows if
        // the load fails.
        Glide.with(context).load(data.head_image)
            .error(R.drawable.ic_vector_drawable_image_error)
            .placeholder(R.drawable.ic_vector_drawable_loading)
            .centerCrop()
            .into(helper.getView<ImageView>(R.id.iv_image))
        // The price gets a ¥ prefix, and the sales count is placed inside the sold label text.
        helper.setText(R.id.tv_name, data.title)
            .setText(R.id.tv_price, "¥" + data.price)
            .setText(R.id.tv_sold, "已售${data.sales_number}件")
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: Any, position: Int) {
        if (data !is ShopList) return
        val intent = Intent(context, GoodsDetailActivity::class.java)
        // NEW_TASK lets startActivity work from a context that is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("goodId", data.id)
        context.startActivity(intent)
    }
}
