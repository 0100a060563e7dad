/*
 * Binds the cart list's mixed rows (store headers, cart lines, a recommendations title and
 * recommended goods) and turns taps on them into selection changes, quantity updates and
 * navigation. All row state lives in the shared data list. Store and cart check flags are flipped
 * in place, and related rows are kept in step by scanning that list. notifyDataSetChanged then
 * redraws the list. After a change the adapter asks the ViewModel given through setViewModel to
 * recompute the total. Quantity changes also reach the server through that ViewModel.
 */
package com.rc.ksb.ui.shoppingcart.adapter

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rc.ksb.R
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.ShoppingCartBean.Cart
import com.rc.ksb.bean.ShoppingCartBean.Store
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.rc.ksb.ui.shop.ShopActivity
import com.rc.ksb.ui.shoppingcart.ShoppingCartViewModel
import unnamed.DisplayUtils
import com.bumptech.glide.Glide

/**
 * 购物车适配器
 */
class ShoppingCartAdapter : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(
    null
), LoadMoreModule {

    /**
     * Optional until setViewModel is called; while null, totals and quantity requests are skipped
     * without error because every use is a safe call.
     */
    private var viewModel: ShoppingCartViewModel? = null
    /**
     * Read only when the recommendations title is bound, so the title changes only after that row
     * is rebound.
     */
    var isEditMode = false

    init {
        addItemType(TYPE_STORE, R.layout.recycler_item_shopping_cart_shop)
        addItemType(TYPE_GOODS, R.layout.recycler_item_shopping_cart_goods)
        addItemType(TYPE_ACTIVITY, R.layout.recycler_item_shopping_cart_activity)
        addItemType(TYPE_GOOD_THINGS_TITLE, R.layout.recycler_item_shopping_cart_title)
        addItemType(TYPE_GOOD_THINGS, R.layout.recycler_item_good_things)
    }

    fun setViewModel(viewModel: ShoppingCartViewModel) {
        this.viewModel = viewModel
    }

    /**
     * Runs for every row bound, so listeners are reattached on each bind and capture that row's
     * own item, which keeps recycled holders from acting on stale rows. The total is recomputed
     * over the whole list at the start of each bind.
     */
    override fun convert(
        helper: BaseViewHolder,
        item: MultiItemEntity
    ) {
        viewModel?.calculateTotal(data)
        when (item.itemType) {
            TYPE_STORE -> {
                val store = item as Store
                helper.getView<CheckBox>(R.id.checkbox).isChecked = store.isChecked
                helper.setText(R.id.tv_shop, store.store_name)
                helper.getView<View>(R.id.checkbox)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // By the time onClick runs the checkbox has already toggled, so its
                            // new state becomes the store's new state.
                            val checkBox = view as CheckBox
                            store.isChecked = checkBox.isChecked
                            // Collects all cart rows, then those belonging to this store, and
                            // copies the store's state onto each one whose is_lowerShelf flag is
                            // not set, so those with it set keep their own check state.
                            val carts: MutableList<Cart> = ArrayList()
                            for (datum in data) {
                                if (datum.itemType == TYPE_GOODS) {
                                    carts.add(datum as Cart)
                                }
                            }
                            val currentCarts: MutableList<Cart> = ArrayList()
                            for (cart in carts) {
                                if (cart.store_id == store.id) {
                                    currentCarts.add(cart)
                                }
                            }
                            for (currentCart in currentCarts) {
                                if (!currentCart.is_lowerShelf) {
                                    currentCart.isChecked = store.isChecked
                                }
                            }
                            // Refreshes the whole list because the affected cart rows can be
                            // anywhere below the header.
                            notifyDataSetChanged()
                            viewModel?.calculateTotal(data)
                        }
                    })
                helper.getView<TextView>(R.id.tv_shop)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val intent = Intent(context, ShopActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            intent.putExtra("shopId", store.id)
                            context.startActivity(intent)
                        }
                    })
            }
            TYPE_GOODS -> {
                val cart = item as Cart
                // fl_enable is shown only for rows with is_lowerShelf set.
                helper.setGone(R.id.fl_enable, !cart.is_lowerShelf)
                helper.getView<CheckBox>(R.id.checkbox).isChecked = cart.isChecked
                helper.setText(R.id.tv_text, cart.goods.title)
                    .setText(R.id.tv_price, "￥" + cart.goods.price)
                Glide.with(context)
                    .load(cart.goods.image)
                    .error(R.drawable.ic_vector_drawable_image_error)
                    .centerCrop()
                    .placeholder(R.drawable.ic_vector_drawable_loading)
                    .into(helper.getView(R.id.iv_image))
                // tv_num holds the quantity that the plus and minus handlers later parse as an
                // integer.
                helper.setText(R.id.tv_num, cart.amount.toString() + "")
                // The spec line is hidden when spec_name is null or empty.
                if (!TextUtils.isEmpty(cart.goods.spec_name)) {
                    helper.setText(R.id.tv_spec, cart.goods.spec_name.toString() + "")
                    helper.setGone(R.id.tv_spec, false)
                } else {
                    helper.setGone(R.id.tv_spec, true)
                }
                helper.getView<View>(R.id.checkbox)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            val checkBox = view as CheckBox
                            cart.isChecked = checkBox.isChecked
                            // Unchecking a cart unchecks its store header (the first store row
                            // with a matching id). Checking a cart never re-checks the store, even
                            // when all its carts end up checked. Only the uncheck path refreshes
                            // the list.
                            if (!checkBox.isChecked) {
                                for (datum in data) {
                                    if (datum.itemType == TYPE_STORE) {
                                        val store = datum as Store
                                        if (store.id == cart.store_id) {
                                            store.isChecked = false
                                            break
                                        }
                                    }
                                }
                                notifyDataSetChanged()
                            }
                            viewModel?.calculateTotal(data)
                        }
                    })
                val numView = helper.getView<TextView>(R.id.tv_num)
                helper.itemView.findViewById<ImageView>(R.id.iv_add)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The current quantity comes from the displayed text, not cart.amount;
                            // e.g. showing 2, a tap displays 3, stores 3 locally, sends 3 to the
                            // server and recomputes the total before any reply arrives.
                            var num = numView.text.toString().toInt()
                            num++
                            numView.text = num.toString() + ""
                            cart.amount = num
                            viewModel?.changeAmount(cart.id, cart.goods_id, num)
                            viewModel?.calculateTotal(data)
                        }
                    })
                helper.itemView.findViewById<ImageView>(R.id.iv_cut)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            var num = numView.text.toString().toInt()
                            // Quantity never goes below 1: at 1 the text stays 1 and the request
                            // is still sent with 1.
                            if (num > 1) {
                                num--
                                numView.text = num.toString() + ""
                            }
                            cart.amount = num
                            viewModel?.changeAmount(cart.id, cart.goods_id, num)
                            viewModel?.calculateTotal(data)
                        }
                    })
                helper.getView<View>(R.id.iv_image)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Items with is_lowerShelf set do not open the detail page.
                            if (!cart.is_lowerShelf) {
                                val intent =
                                    Intent(context, GoodsDetailActivity::class.java)
                                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when the
                                // adapter's context is not an Activity.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                // Cart rows pass storeSpu_id as goodId, while recommended rows
                                // pass their own id under the same key.
                                intent.putExtra("goodId", cart.storeSpu_id)
                                context.startActivity(intent)
                            }
                        }
                    })
                helper.getView<View>(R.id.tv_text)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            if (!cart.is_lowerShelf) {
                                val intent =
                                    Intent(context, GoodsDetailActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.putExtra("goodId", cart.storeSpu_id)
                                context.startActivity(intent)
                            }
                        }
                    })
            }
            TYPE_GOOD_THINGS_TITLE -> {
                // tv_more and R.id.view are visible only in edit mode and hidden otherwise.
                helper.setGone(R.id.tv_more, !isEditMode)
                helper.setGone(R.id.view, !isEditMode)
            }
            TYPE_GOOD_THINGS -> {
                val goods = item as HomeBean.Data
                val ivImage = helper.getView<ImageView>(R.id.iv_image)
                // Fits two square tiles per row with four 12 dp gaps; e.g. on a 1080 px screen
                // where 12 dp is 36 px, each side is (1080 − 144) / 2 = 468 px.
                val width =
                    (DisplayUtils.getScreenWidth(context) - DisplayUtils.dpToPx(context, 12f) * 4) / 2
                // Width and height both take the computed side, which keeps the image square.
                ivImage.layoutParams.height = width
                ivImage.layoutParams.width = width
                Glide.with(context)
                    .load(goods.head_image)
                    .error(R.drawable.ic_vector_drawable_image_error)
                    .placeholder(R.drawable.ic_vector_drawable_loading)
                    .centerCrop()
                    .into(ivImage)
                helper.setText(R.id.tv_name, goods.title)
                    .setText(R.id.tv_price, "￥" + goods.price)
                    .setText(R.id.tv_sold, "已售" + goods.sales_number + "件")
                helper.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val intent = Intent(
                            context,
                            GoodsDetailActivity::class.java
                        )
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra(
                            "goodId",
                            goods.id
                        )
                        context.startActivity(intent)
                    }
                })
            }
        }
    }

    /**
     * These values serve only as distinct itemType keys, not as an order, so GOOD_THINGS being 3
     * and its title 4 does not affect row order.
     */
    companion object {
        const val TYPE_STORE = 0
        const val TYPE_GOODS = 1
        const val TYPE_ACTIVITY = 2
        const val TYPE_GOOD_THINGS_TITLE = 4
        const val TYPE_GOOD_THINGS = 3
    }
}
