/*
 * A pull-to-refresh container that hosts a two-column grid RecyclerView backed by
 * ShopGoodsAdapter. setShopId stores the store id and rebuilds the list from the cached
 * "shopCustomize" JSON. getGoodsData requests one page of goods for that store. On page 1 it
 * rebuilds the list as the first cached image with a pic, followed by the goods; later pages
 * append their goods or end load-more. Network callbacks arrive off the main thread, so adapter
 * changes go through the Activity's runOnUiThread, which requires the view's context to be an
 * Activity.
 */
package com.rc.ksb.ui.shop.widget

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.chad.library.adapter.base.listener.GridSpanSizeLookup
import com.google.gson.Gson
import com.rc.ksb.bean.CustomizeGoods
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.ui.shop.adpter.ShopGoodsAdapter

import java.io.IOException

import org.json.JSONObject

import unnamed.ApiClient
import unnamed.ApiUrls
import unnamed.CacheManager
import unnamed.DisplayUtils
import unnamed.Logger
import okhttp3.Request
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl

class CustomizeView @JvmOverloads constructor(
    context: Context, attributeset: AttributeSet? = null
) : SwipeRefreshLayout(context, attributeset), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Sent as the store_id query parameter. It stays 0 until setShopId is called.
     */
    private var storeId = 0
    /**
     * One-based page index. Page 1 replaces the list contents, while any other page appends to
     * them.
     */
    private var page = 1
    var recyclerView: RecyclerView
    private var adapter: ShopGoodsAdapter

    init {
        page = 1
        setOnRefreshListener(this)
        recyclerView = RecyclerView(context)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.addItemDecoration(initItemDecoration())
        adapter = ShopGoodsAdapter().apply {
            // Makes type 0 items span both grid columns.
            setGridSpanSizeLookup(SpanSizeLookup)
        }

        recyclerView.adapter = adapter
        addView(recyclerView)
    }

    /**
     * 获取商品数据
     */
    private fun getGoodsData() {
        val client = ApiClient.instance.getHttpClient()
        val requestBuilder = Request.Builder()
        requestBuilder.get()
        // For example, page 1 and store 7 build …/user/goods?page=1&pageSize=10&store_id=7.
        val parse = HttpUrl.parse(ApiUrls.getBaseUrl() + "/user/goods")
        val builder: HttpUrl.Builder? = parse?.newBuilder()
        builder?.addQueryParameter("page", page.toString())
        builder?.addQueryParameter("pageSize", "10")
        builder?.addQueryParameter("store_id", storeId.toString())
        requestBuilder.url(builder?.build())
        client?.newCall(requestBuilder.build())?.enqueue(object : Callback {
            override
            fun onFailure(call: Call, e: IOException) {
                call.cancel()
                e.printStackTrace()
                // isRefreshing is changed through post so the indicator is updated on the main
                // thread.
                post { isRefreshing = false }
            }

            override
            fun onResponse(call: Call, response: Response) {
                // The indicator is queued to stop before the body is read, so it stops even if
                // parsing later throws.
                post { isRefreshing = false }
                val json = response.body()?.string()!!
                Logger.log(json)
                val jsonObject = JSONObject(json)
                // Only code 200 is handled; any other code leaves the list as it was.
                if (jsonObject.optInt("code") == 200) {
                    val data = jsonObject.optString("data")
                    val bean = Gson().fromJson<HomeBean>(data, HomeBean::class.java)
                    bean?.let { bean ->
                        if (page == 1) {
                            (context as Activity).runOnUiThread {
                                val customizeJson = CacheManager.get(context).getString("shopCustomize")
                                // Clearing and notifying before adding makes page 1 replace the
                                // list instead of appending to it.
                                adapter.data.clear()
                                adapter.notifyDataSetChanged()
                                if (!TextUtils.isEmpty(customizeJson)) {
                                    val goods = Gson().fromJson(customizeJson, CustomizeGoods::class.java)
                                    //这里只取第一张图片,并排除为空的情况
                                    val adImages = goods?.imgShopList?.filter { !TextUtils.isEmpty(it.pic) }
                                    // Only the first image entry with a non-empty pic is added.
                                    // Entries with an empty pic are skipped, and nothing is added
                                    // if none remain.
                                    if (!adImages.isNullOrEmpty()) {
                                        adapter.addData(adImages[0])
                                    }
                                }
                                adapter.addData(bean.data)
                            }
                        } else if (bean.data.isEmpty()) {
                            (context as Activity).runOnUiThread {
                                adapter.loadMoreModule?.loadMoreComplete()
                                // An empty later page finishes the current load and marks the end
                                // of data. Passing false keeps the end footer visible.
                                adapter.loadMoreModule?.loadMoreEnd(false)
                            }
                        } else {
                            (context as Activity).runOnUiThread {
                                adapter.addData(bean.data)
                                adapter.loadMoreModule?.loadMoreComplete()
                            }
                        }
                    }
                }
                if (!call.isCanceled()) {
                    call.cancel()
                }
            }
        })
    }

    private object SpanSizeLookup : GridSpanSizeLookup {
        override
        fun getSpanSize(gridLayoutManager: GridLayoutManager, viewType: Int, position: Int): Int {
            // Type 0 rows take both columns, and types 1 and 2 take one column, so those items sit
            // two per row.
            return when (viewType) {
                0 -> 2
                else -> 1
            }
        }
    }

    fun initItemDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val childAdapterPosition = parent.getChildAdapterPosition(view)
                val adapter = parent.adapter
                val itemViewType = adapter?.getItemViewType(childAdapterPosition)
                if (itemViewType != null) {
                    // Type 2 rows get a 12dp inset on the left and right, converted to pixels for
                    // the current display.
                    if (itemViewType == 2) {
                        val dpToPx = DisplayUtils.dpToPx(parent.context, 12f)
                        outRect.left = dpToPx
                        outRect.right = dpToPx
                    }
                }
            }
        }
    }


    override
    fun onRefresh() {
        // Resetting page to 1 makes the next goods response take the replace-list path. The
        // indicator is hidden straight away.
        page = 1
        isRefreshing = false
    }

    fun setShopId(shopId: Int) {
        storeId = shopId
        Logger.log("店铺$storeId")
        // Choosing a store fills the list from the cache only; it does not send a network request.
        loadCachedGoods()
    }

    fun loadCachedGoods() {
        val customizeJson = CacheManager.get(context).getString("shopCustomize")
        // Clearing first means repeated calls do not duplicate items.
        adapter.data.clear()
        adapter.notifyDataSetChanged()
        if (!TextUtils.isEmpty(customizeJson)) {
            val goods = Gson().fromJson(customizeJson, CustomizeGoods::class.java)
            // Unlike the page-1 path, every cached entry is considered here. State 1 adds the
            // entry itself, state 2 adds its shoplist, and any other state is skipped.
            goods.imgShopList.forEach { imgShop ->
                if (imgShop.state.toInt() == 1) {
                    adapter.addData(imgShop)
                } else if (imgShop.state.toInt() == 2) {
                    adapter.addData(imgShop.shoplist)
                }
            }
        }
    }
}
