/*
 * Bottom popup for choosing product specs. Callers set the product and listener before it is
 * shown. onCreate registers on EventBus, fills the header and builds the spec list with
 * SpecAdapter. Each chip tap posts a Spec; onEvent rebuilds a "|"-joined id key and updates price,
 * title and image from the SKU with that key. Confirm builds the same key with every group
 * required, reports the match and dismisses; onDismiss unregisters.
 */
package com.rc.ksb.ui.goods.widget

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lxj.xpopup.core.BottomPopupView
import com.rc.common.widget.NiceImageView
import com.rc.ksb.R
import com.rc.ksb.bean.GoodsDetail
import com.rc.ksb.ui.goods.adapter.SpecAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.DisplayUtils
import unnamed.Logger

/**
 * 商品选规格弹出框
 */
class SpecView(context: Context) : BottomPopupView(context) {
    /**
     * Must be set before the key matching runs, since spec_goods_list is dereferenced with !!
     * there.
     */
    private var goodsDetail: GoodsDetail? = null
    private var listener: SpecListener? = null
    /**
     * Assigned in onCreate after EventBus registration; onEvent and the confirm button read it.
     */
    private lateinit var adapter: SpecAdapter
    /**
     * Created lazily by findCachedView and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Returns this so setup calls can be chained.
     */
    fun setGoodsDetail(goodsDetail: GoodsDetail?): SpecView {
        this.goodsDetail = goodsDetail
        return this
    }

    fun setListener(listener: SpecListener): SpecView {
        this.listener = listener
        return this
    }

    override fun getImplLayoutId(): Int = R.layout.view_popup_spec

    /**
     * 70% of screen height, e.g. 2000 px gives 1400 px.
     */
    override fun getPopupHeight(): Int = (DisplayUtils.getScreenHeight(context) * 0.7).toInt()

    // 注销 EventBus
    override fun onDismiss() {
        super.onDismiss()
        // The check avoids unregistering a subscriber that was never registered or already
        // removed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * MAIN thread mode keeps the header view updates on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(spec: GoodsDetail.Spec) {
        // Takes the first selected value id of each group in adapter order, e.g. ids 3 and 7 give
        // "3|7|". Groups with no selection are skipped.
        var ids = ""
        for (i in 0 until adapter.data.size) {
            val items = adapter.getItem(i).spec_values
            val list = ArrayList<GoodsDetail.SpecValue>()
            items.forEach { item ->
                if (item.isSelect) {
                    list.add(item)
                }
            }
            if (list.isNotEmpty()) {
                ids += list[0].id.toString() + "|"
            }
        }
        if (!TextUtils.isEmpty(ids)) {
            // Drops the trailing separator: "3|7|" becomes "3|7".
            ids = ids.substring(0, ids.length - 1)
            Logger.log(ids)
            // The first SKU whose spec string equals the key updates the header, and the return
            // stops the search.
            goodsDetail!!.spec_goods_list.forEach { specDetail ->
                if (ids == specDetail.spec) {
                    (findCachedView(R.id.tv_price) as TextView).text = "￥${specDetail.price}"
                    (findCachedView(R.id.tv_spec) as TextView).text = specDetail.title
                    Glide.with(context)
                        .load(specDetail.img_url)
                        .error(R.drawable.ic_vector_drawable_image_error)
                        .placeholder(R.drawable.ic_vector_drawable_loading)
                        .centerCrop()
                        .into(findCachedView(R.id.iv_image) as NiceImageView)
                    return
                }
            }
        }
    }

    // 初始化视图并注册 EventBus
    override fun onCreate() {
        super.onCreate()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        (findCachedView(R.id.iv_cancel) as ImageView).setOnClickListener {
            dismiss()
        }
        (findCachedView(R.id.tv_price) as TextView).text = "¥${goodsDetail?.goods_common?.price}"
        adapter = SpecAdapter()
        (findCachedView(R.id.recyclerView) as RecyclerView).layoutManager = LinearLayoutManager(context)
        (findCachedView(R.id.recyclerView) as RecyclerView).adapter = adapter
        // A null spec list leaves the adapter empty, so the empty view shows.
        adapter.setNewData(goodsDetail?.goods_common?.spec as MutableList<GoodsDetail.Spec>?)
        val emptyView = TextView(context).apply {
            setTextColor(Color.parseColor("#888888"))
            text = "该商品没有可选规格"
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            gravity = Gravity.CENTER
        }
        adapter.setEmptyView(emptyView)
        Glide.with(context).load(goodsDetail?.goods_common?.picture)
            .error(R.drawable.ic_vector_drawable_image_error)
            .centerCrop()
            .placeholder(R.drawable.ic_vector_drawable_loading)
            .into(findCachedView(R.id.iv_image) as NiceImageView)
        // The header defaults to the first SKU's price and title.
        if (!goodsDetail?.spec_goods_list.isNullOrEmpty()) {
            (findCachedView(
                R.id.tv_price
            ) as TextView).text = "￥${goodsDetail?.spec_goods_list?.get(0)?.price}"
            (findCachedView(
                R.id.tv_spec
            ) as TextView).text = goodsDetail?.spec_goods_list?.get(0)?.title
        }
        (findCachedView(R.id.btn_confirm) as Button).setOnClickListener {
            var ids = ""
            for (i in 0 until adapter.data.size) {
                val items = adapter.getItem(i).spec_values
                val list = ArrayList<GoodsDetail.SpecValue>()
                items.forEach { item ->
                    if (item.isSelect) {
                        list.add(item)
                    }
                }
                // If any group has no selection, the tap does nothing and the popup stays open.
                if (list.isEmpty()) {
                    return@setOnClickListener
                }

                ids += list[0].id.toString() + "|"

            }

            // With every group required, the key is empty only when there are no spec groups; then
            // the button just dismisses.
            if (!TextUtils.isEmpty(ids)) {
                Logger.log(ids)
                ids = ids.substring(0, ids.length - 1)
                Logger.log(ids)
                // A matching SKU is reported to the listener before the popup closes.
                for (specItem in goodsDetail!!.spec_goods_list) {
                    if (TextUtils.equals(ids, specItem.spec)) {
                        listener?.onSpecSelected(specItem)

                        dismiss()
                        break
                    }
                }
            }

            // Also reached when no SKU matches, so the popup closes without notifying the
            // listener.
            dismiss()
        }
    }

    /**
     * A failed lookup is stored as null and retried on the next call; found views are returned
     * from the cache.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    /**
     * Receives the SKU whose spec key matched a full selection.
     */
    interface SpecListener {
        fun onSpecSelected(specDetail: GoodsDetail.SpecDetail)
    }
}
