/*
 * Shows one product's detail page for the "goodId" intent extra and drives buying, adding to cart,
 * collecting, coupon claiming and sharing from it. onCreate builds the GoodsViewModel, then
 * initViews wires the views, adds a header and footer view to GoodsDetailAdapter, fires the goods
 * and evaluation requests and registers the observers. Each observer parses a Result.Success body
 * with Gson and writes into the inflated header or footer, which it reaches as child 0 of
 * adapter.headerLayout or footerLayout. The goods result triggers the coupon and recommendation
 * requests and binds both views, after which the list switches to a two-column grid backed by
 * footerAdapter. The fields goodsDetail, goodId, couponBean and pendingAction are shared by
 * onClick, the spec dialog and the observers, and several actions open AccountActivity instead
 * when UserManager2 reports no login.
 */
package com.rc.ksb.ui.goods

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.listener.GridSpanSizeLookup
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.common.widget.NiceImageView
import com.rc.ksb.R
import com.rc.ksb.bean.CouponBean
import com.rc.ksb.bean.GoodsDetail
import com.rc.ksb.bean.GoodsEvaluation
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.OrderConfirmBean
import com.rc.ksb.bean.ShopCouponBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.goods.adapter.GoodsDetailAdapter
import com.rc.ksb.ui.goods.widget.SpecView
import com.rc.ksb.ui.im.ChatActivity
import com.rc.ksb.ui.order.DirectlyPurchaseActivity
import com.rc.ksb.ui.setting.widget.ShareView
import com.rc.ksb.ui.shop.CollectCouponsView
import com.rc.ksb.ui.shop.ShopActivity
import com.rc.ksb.ui.shoppingcart.ShoppingCartActivity
import com.rc.ksb.ui.shoppingcart.adapter.ShoppingCartAdapter
import com.youth.banner.Banner

import java.io.File

import kotlin.math.abs

import org.json.JSONObject

import unnamed.BannerImageLoader
import com.bumptech.glide.request.target.CustomTarget
import unnamed.DisplayUtils
import org.greenrobot.eventbus.EventBus
import com.bumptech.glide.Glide
import unnamed.TextViewImageGetter
import unnamed.Logger
import unnamed.StatusBarUtils
import com.bumptech.glide.request.transition.Transition
import unnamed.UserManager2
import com.lxj.xpopup.XPopup

/**
 * Implements the AppBarLayout offset listener to fade the toolbar in, and View.OnClickListener so
 * that a single onClick handles the header, footer and bottom-bar buttons by view id.
 */
class GoodsDetailActivity : BaseActivity(), AppBarLayout.OnOffsetChangedListener,
    View.OnClickListener {

    private lateinit var viewModel: GoodsViewModel
    private lateinit var adapter: GoodsDetailAdapter
    private lateinit var footerAdapter: ShoppingCartAdapter

    /**
     * A single loading popup serves every request here. It is shown before the share, evaluation,
     * buy and cart requests and dismissed by the matching observers.
     */
    private lateinit var loadingView: LoadingPopupView

    /**
     * Stays null until the goods result parses. Actions in onClick either check it or run through
     * ?.run, so they do nothing before it arrives.
     */
    private var goodsDetail: GoodsDetail? = null
    /**
     * Holds the latest coupon response. While it is null, tapping the coupon row does nothing.
     */
    private var couponBean: ShopCouponBean? = null
    /**
     * -1 means no id was passed. After a spec is picked in the dialog it holds the spec's id, so
     * later buy, cart, collect and evaluation requests send that id instead of the one from the
     * intent.
     */
    private var goodId = -1
    /**
     * Set from the goods result and reused to reload coupons after a successful claim; it stays -1
     * until then.
     */
    private var storeId = -1

    /**
     * Read by onSpecSelected: 1 sends no request, 2 sends confirmOrder and 3 sends addToCart. It
     * is not reset after use; only the spec label tap sets it back to 1.
     */
    private var pendingAction = 1 // 1 选择 2 购买 3 加入购物车

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setTransparent(this)
        setContentView(R.layout.activity_goods_detail)
        loadingView = XPopup.Builder(this).asLoading()

        // A missing extra gives -1. The toast and finish happen before the view model or views are
        // set up, and the return keeps initViews from running.
        goodId = intent.getIntExtra("goodId", -1)
        if (goodId == -1) {
            showToast("信息异常，请您重试")
            finish()
            return
        }

        // The view model has to exist before initViews, because initViews issues requests and
        // registers observers on it.
        viewModel = ViewModelProviders.of(
            this,
            ViewModelFactory()
        ).get(GoodsViewModel::class.java)

        initViews()
    }

    /**
     * Sets listeners first, then the list and its header and footer, then the loading view and
     * requests, and registers observers last.
     */
    private fun initViews() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.iv_share).setOnClickListener {
            // The share image is fetched by this call; its result arrives in the miniCode
            // observer, which hides this loading view on every branch.
            val map = ArrayMap<String, Any>()
            map.put("type", 1)
            map.put("id", goodId)
            viewModel.loadMiniCode(map)
            loadingView.show()
        }

        findViewById<TextView>(R.id.tv_shopping_cart).setOnClickListener {
            // A user who is not logged in is sent to AccountActivity instead of the cart.
            if (UserManager2.isLoggedIn()) {
                Intent(
                    this@GoodsDetailActivity,
                    ShoppingCartActivity::class.java
                ).apply {
                    startActivity(this)
                }
            } else {
                Intent(
                    this@GoodsDetailActivity,
                    AccountActivity::class.java
                ).apply {
                    startActivity(this)
                }
            }
        }

        findViewById<TextView>(R.id.tv_chat).setOnClickListener {
            if (UserManager2.isLoggedIn()) {
                Intent(
                    this@GoodsDetailActivity,
                    ChatActivity::class.java
                ).apply {
                    // Both extras come from goodsDetail, so a tap before the goods result arrives
                    // passes null values.
                    putExtra("account", goodsDetail?.store?.im_name)
                    putExtra("shopId", goodsDetail?.store?.id)
                    startActivity(this)
                }
            } else {
                Intent(
                    this@GoodsDetailActivity,
                    AccountActivity::class.java
                ).apply {
                    startActivity(this)
                }
            }
        }
        // Removed again in onDestroy.
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(this)
        adapter = GoodsDetailAdapter()
        footerAdapter = ShoppingCartAdapter()
        // The list starts as a vertical list showing the evaluation preview; bindFooter later
        // replaces its layout manager and adapter.
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@GoodsDetailActivity)
            addItemDecoration(initItemDecoration(this@GoodsDetailActivity))
            adapter = this@GoodsDetailActivity.adapter
        }
        adapter.apply {
            // Keeps the header visible even while the evaluation list is empty.
            headerWithEmptyEnable = true
            // These views must be added here. bindHeader, bindFooter and the observers reach them
            // as child 0 of headerLayout or footerLayout, and their !! calls throw if the views
            // are absent.
            addHeaderView(createHeaderView())
            addFooterView(createFooterView())
        }
        findViewById<TextView>(R.id.tv_buy).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_add_cart).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_go_shop_2).setOnClickListener(this)
        // The loading view shown here is dismissed by the evaluations observer.
        loadingView.show()

        // Asks for page 1 with three evaluations as a preview. The full list opens from the
        // evaluation link in onClick.
        val map = ArrayMap<String, Any>()
        map.put("page", 1)
        map.put("pageSize", 3)
        map.put("sg_id", goodId)
        viewModel.loadEvaluations(map)

        // Both requests are issued before the observers are registered. LiveData hands its latest
        // value to an observer once the observer is active, so a result that arrives earlier is
        // still delivered.
        viewModel.loadGoodsById(goodId)
        observeViewModel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is the same listener instance that was added in initViews.
        findViewById<AppBarLayout>(R.id.appBarLayout).removeOnOffsetChangedListener(this)
    }

    /**
     * AppBarLayout监听的类型
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Fades the toolbar from clear to white over the first half of the bar's height. For
        // example, with a height of 600 the range is 300, and an offset of -150 gives alpha 0.5
        // and 127 as the alpha channel. Past the range nothing is updated, so the toolbar keeps
        // the last colour it was given.
        val offset = abs(verticalOffset)
        val totalScrollRange = appBarLayout.height / 2
        if (offset <= totalScrollRange) {
            val alpha = offset.toFloat() / totalScrollRange

            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(
                Color.argb(
                    (255 * alpha).toInt(),
                    255,
                    255,
                    255
                )
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Every return to this screen shows the top of the list again.
        findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
    }

    /**
     * In the two-column grid, each recommended goods item takes one column so that two share a
     * row. Every other type, including the section title, spans the full width.
     */
    object GoodsSpanSizeLookup : GridSpanSizeLookup {
        override fun getSpanSize(gridLayoutManager: GridLayoutManager, viewType: Int, position: Int): Int {
            return if (viewType == ShoppingCartAdapter.TYPE_GOOD_THINGS) {
                1
            } else {
                2
            }
        }
    }

    /**
     * A row with no data. It is inserted before the recommended goods so that the adapter shows a
     * title row; only its item type is used.
     */
    class SectionHeaderItem : MultiItemEntity {
        override val itemType: Int
            get() = ShoppingCartAdapter.TYPE_GOOD_THINGS_TITLE
    }

    /**
     * Builds a fresh decoration each time it is called. initViews and bindFooter each add one to
     * the same RecyclerView.
     */
    private fun initItemDecoration(context: Context) =
        object : RecyclerView.ItemDecoration() {

            // A light grey view, 1 dp tall and as wide as its parent, that onDraw draws for
            // ordinary rows.
            val divider: View = View(context).apply {
                setBackgroundColor(Color.parseColor("#f4f4f4"))
                layoutParams =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 1.0f))
            }

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // The adapter type is looked up on every call, because the list may be backed by
                // adapter or by footerAdapter.
                val viewHolderPosition = parent.getChildAdapterPosition(view)
                val type =
                    parent.adapter?.getItemViewType(viewHolderPosition)

                // 以下类型不加分割线
                when (type) {
                    BaseQuickAdapter.HEADER_VIEW -> {

                    }
                    BaseQuickAdapter.FOOTER_VIEW -> {

                    }
                    BaseQuickAdapter.EMPTY_VIEW -> {

                    }
                    ShoppingCartAdapter.TYPE_GOOD_THINGS -> {

                    }
                    ShoppingCartAdapter.TYPE_GOOD_THINGS_TITLE -> {
                    }
                    else -> {
                        // Any view type not listed above gets a 1 dp gap below it for the divider.
                        outRect.bottom = DisplayUtils.dpToPx(context, 1.0f)
                    }
                }

                parent.adapter?.let {
                    // Recommended goods items get 12 dp converted to pixels on the left and right,
                    // and twice that on top.
                    if (ShoppingCartAdapter.TYPE_GOOD_THINGS == it.getItemViewType(viewHolderPosition)) {
                        // 上左右
                        val padding = DisplayUtils.dpToPx(parent.context, 12.0f)
                        outRect.top = 2 * padding
                        outRect.left = padding
                        outRect.right = padding
                    }
                }
            }

            // Walks the visible children and calls divider.draw only for view types outside the
            // listed ones, matching the types that get a bottom gap in getItemOffsets.
            override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                // save and restore leave the canvas state unchanged for whatever draws after the
                // decoration.
                canvas.save()
                val childCount = parent.childCount
                for (i in 0 until childCount) {
                    val viewHolderPosition = parent.getChildAdapterPosition(parent.getChildAt(i))
                    val type =
                        parent.adapter?.getItemViewType(viewHolderPosition)
                    when (type) {
                        BaseQuickAdapter.HEADER_VIEW -> {

                        }
                        BaseQuickAdapter.FOOTER_VIEW -> {

                        }
                        BaseQuickAdapter.EMPTY_VIEW -> {

                        }
                        ShoppingCartAdapter.TYPE_GOOD_THINGS -> {

                        }
                        ShoppingCartAdapter.TYPE_GOOD_THINGS_TITLE -> {
                        }
                        else -> {
                            divider.draw(canvas)
                        }
                    }
                }
                canvas.restore()
            }
        }

    /**
     * Inflated without a parent. Its shop button is routed to onClick together with tv_go_shop_2.
     */
    private fun createFooterView(): View {
        val view = layoutInflater.inflate(R.layout.recycler_footer_goods_detail, null)
        view.findViewById<TextView>(R.id.tv_go_shop).setOnClickListener(this)
        return view
    }

    /**
     * Does nothing while goodsDetail is null. Otherwise it starts the recommendation request,
     * fills the store and description views, and finally swaps the list over to footerAdapter.
     */
    private fun bindFooter() {
        goodsDetail?.run {
            // Requests page 1 of 20 recommended goods. With "recommond" = 1, the results are added
            // to footerAdapter by the recommendGoods observer.
            ArrayMap<String, Any>().run {
                put("page", 1)
                put("pageSize", 20)
                put("recommond", 1)
                viewModel.loadRecommendGoods(this)
            }

            // Relies on createFooterView having been added in initViews; the !! throws if the
            // footer is missing.
            adapter.footerLayout?.getChildAt(0)!!.run {
                Glide.with(this@GoodsDetailActivity)
                    .load(goodsDetail?.store?.logo)
                    .error(R.drawable.ic_vector_drawable_image_error)
                    .centerCrop()
                    .placeholder(R.drawable.ic_vector_drawable_loading)
                    .into(findViewById<NiceImageView>(R.id.iv_image))

                // toString turns a missing store name into the text "null".
                findViewById<TextView>(R.id.tv_shop).text = goodsDetail?.store?.store_name.toString()
                // For example, goods_num 12 and sales_num 340 give "商品数:12件    总销量: 340件".
                findViewById<TextView>(R.id.tv_shop_sold).text =
                    StringBuilder()
                        .append("商品数:").append(goodsDetail?.store?.goods_num).append("件    总销量: ").append(goodsDetail?.store?.sales_num).append("件")
                        .toString()

                // The HTML body is rendered with an image getter bound to this TextView, so its
                // img tags are loaded as drawables for it.
                val htmlImageGetter = TextViewImageGetter(findViewById(R.id.tv_goods_detail))
                findViewById<TextView>(R.id.tv_goods_detail).text =
                    Html.fromHtml(
                        goodsDetail?.goods_common?.goods_body,
                        htmlImageGetter, null)
                findViewById<TextView>(R.id.tv_comment_1).text = goodsDetail?.store?.service_level
                findViewById<TextView>(R.id.tv_comment_2).text = goodsDetail?.store?.deliver_level

                // Shows the recommendations as plain items rather than in cart edit mode.
                footerAdapter.isEditMode = false
                // After this block the RecyclerView shows footerAdapter in a two-column grid. The
                // header and footer views of adapter are still updated by the observers through
                // adapter.headerLayout and adapter.footerLayout.
                findViewById<RecyclerView>(R.id.recyclerView).run {
                    layoutManager = GridLayoutManager(this@GoodsDetailActivity, 2)
                    footerAdapter.setGridSpanSizeLookup(GoodsSpanSizeLookup)
                    addItemDecoration(initItemDecoration(this@GoodsDetailActivity))
                    adapter = footerAdapter
                }
            }
        }
    }

    /**
     * Inflated without a parent and given a white background. Its evaluation link, spec label,
     * coupon row and collect button are all routed to onClick.
     */
    private fun createHeaderView(): View {
        val view = layoutInflater.inflate(R.layout.recycler_header_goods_detail, null)
        view.findViewById<TextView>(R.id.tv_09).setOnClickListener(this) // 查看商品评价
        view.findViewById<TextView>(R.id.tv_specification).setOnClickListener(this)
        view.findViewById<FrameLayout>(R.id.fl_collect_coupon).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_collect).setOnClickListener(this)
        view.setBackgroundColor(Color.WHITE)
        return view
    }

    /**
     * Fills the header from goodsDetail and does nothing while that is null. Its collect tag and
     * icon set the starting state that onClick and the collect observers then toggle.
     */
    private fun bindHeader() {
        goodsDetail?.run {
            adapter.headerLayout?.getChildAt(0)!!.run {
                // A null price prints as "¥null".
                findViewById<TextView>(R.id.tv_price).text = "¥" + goods_common?.price

                findViewById<TextView>(R.id.tv_desc).text = goods_detail?.title.toString()
                findViewById<TextView>(R.id.tv_sold).text =
                    StringBuilder()
                        .append("已售").append(goods_detail?.sales_number).append("件")
                        .toString()
                findViewById<TextView>(R.id.tv_collect).text = goods_detail?.collect_number.toString()
                // The Boolean tag is what onClick reads to decide between collecting and
                // cancelling.
                findViewById<TextView>(R.id.tv_collect).tag = goods_detail?.is_collect

                // The !! throws when goods_detail or is_collect is missing from the response.
                if (goods_detail?.is_collect!!) {
                    // Index 1 of compoundDrawables is the top drawable. It is tinted with
                    // main_color to mark the item as collected.
                    findViewById<TextView>(R.id.tv_collect).compoundDrawables[1]?.setColorFilter(
                        ContextCompat.getColor(
                            this@GoodsDetailActivity,
                            R.color.main_color
                        ),
                        PorterDuff.Mode.SRC_IN
                    )
                } else {
                    // The uncollected state uses a freshly loaded icon with its filter cleared,
                    // set as the top drawable.
                    val collectIcon =
                        ContextCompat.getDrawable(
                            this@GoodsDetailActivity,
                            R.drawable.ic_good_detail_collect
                        )
                    collectIcon?.clearColorFilter()
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        findViewById<TextView>(R.id.tv_collect),
                        null,
                        collectIcon,
                        null,
                        null
                    )
                }

                // Resets the label to the prompt. Buy and add-to-cart look for "已选" in this label,
                // so after a rebind they open the spec dialog again.
                findViewById<TextView>(R.id.tv_specification).text = "请选择商品规格"
            }
        }
    }

    private fun observeViewModel() {
        // Only Result.Success is handled; any other result leaves the page unfilled.
        viewModel.getGoodsById().observe(this, androidx.lifecycle.Observer {
            when (it) {
                is Result.Success -> {
                    Logger.log(it.data)
                    goodsDetail = Gson().fromJson(it.data, GoodsDetail::class.java)

                    findViewById<Banner>(R.id.banner).run {
                        // The !! calls assume the parsed JSON produced an object; a body that
                        // parses to null throws here.
                        setImages(goodsDetail!!.banner)
                        setImageLoader(BannerImageLoader())
                        start()
                    }

                    // storeId is kept so the claimCouponResult observer can reload the coupon labels after a
                    // claim.
                    storeId = goodsDetail!!.store.id
                    viewModel.loadStoreCoupons(storeId)

                    // Header and footer are bound only after goodsDetail is assigned, because both
                    // read it.
                    bindHeader()
                    bindFooter()
                }
                else -> {}
            }
        })

        // Fills up to three coupon labels in the header. Each label shows only when its coupon is
        // enabled.
        viewModel.getStoreCoupons().observe(this, androidx.lifecycle.Observer {
            when (it) {
                is Result.Success -> {
                    val bean = Gson().fromJson(it.data, ShopCouponBean::class.java)
                    couponBean = bean

                    adapter.headerLayout?.getChildAt(0)!!.run {
                        // The total decides how many entries of bean.data are read: 0 hides every
                        // label, 1 reads one entry and 2 reads two.
                        when (bean.total) {
                            0 -> {
                                findViewById<TextView>(R.id.tv_01).visibility = View.GONE
                                findViewById<TextView>(R.id.tv_02).visibility = View.GONE
                                findViewById<TextView>(R.id.tv_03).visibility = View.GONE
                            }
                            1 -> {
                                findViewById<TextView>(R.id.tv_01).run {
                                    val data = bean.data[0]
                                    if (data.enabled) {
                                        visibility = View.VISIBLE
                                        // For example, min_amount 100 and value 10 give "满100减10".
                                        text = "满${data.min_amount}减${data.value}"
                                    } else {
                                        visibility = View.GONE
                                    }
                                }
                                findViewById<TextView>(R.id.tv_02).visibility = View.GONE
                                findViewById<TextView>(R.id.tv_03).visibility = View.GONE
                            }
                            2 -> {
                                findViewById<TextView>(R.id.tv_01).run {
                                    val data = bean.data[0]
                                    if (data.enabled) {
                                        visibility = View.VISIBLE
                                        text = "满${data.min_amount}减${data.value}"
                                    } else {
                                        visibility = View.GONE
                                    }
                                }

                                findViewById<TextView>(R.id.tv_02).run {
                                    val data = bean.data[1]
                                    if (data.enabled) {
                                        visibility = View.VISIBLE
                                        text = "满${data.min_amount}减${data.value}"
                                    } else {
                                        visibility = View.GONE
                                    }
                                }

                                findViewById<TextView>(R.id.tv_03).visibility = View.GONE
                            }
                            else -> {
                                findViewById<TextView>(R.id.tv_01).run {
                                    val data = bean.data[0]
                                    if (data.enabled) {
                                        visibility = View.VISIBLE
                                        text = "满${data.min_amount}减${data.value}"
                                    } else {
                                        visibility = View.GONE
                                    }
                                }

                                findViewById<TextView>(R.id.tv_02).run {
                                    val data = bean.data[1]
                                    if (data.enabled) {
                                        visibility = View.VISIBLE
                                        text = "满${data.min_amount}减${data.value}"
                                    } else {
                                        visibility = View.GONE
                                    }
                                }

                                findViewById<TextView>(R.id.tv_03).run {
                                    val data = bean.data[2]
                                    if (data.enabled) {
                                        visibility = View.VISIBLE
                                        text = "满${data.min_amount}减${data.value}"
                                    } else {
                                        visibility = View.GONE
                                    }
                                }
                            }
                        }
                    }
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        // Fills the header's evaluation counts and shows the preview evaluations as the rows of
        // adapter.
        viewModel.getEvaluations().observe(this, androidx.lifecycle.Observer {
            // The loading view shown in initViews is dismissed on every outcome.
            loadingView.dismiss()

            when (it) {
                is Result.Success -> {
                    val bean =
                        Gson().fromJson(it.data, GoodsEvaluation::class.java)

                    adapter.headerLayout?.getChildAt(0)!!.run {
                        findViewById<TextView>(R.id.tv_evaluation).text = "商品评价（${bean.evaluate_num}）"
                        findViewById<TextView>(R.id.tv_04).text = "好评${bean.good_num}"
                        findViewById<TextView>(R.id.tv_05).text = "中评${bean.middle_num}"
                        findViewById<TextView>(R.id.tv_06).text = "差评${bean.bad_num}"
                    }

                    // The cast requires the parsed list to be mutable. Gson builds an ArrayList
                    // for a List field, which satisfies it.
                    adapter.setNewData(bean.evaluate_info as MutableList<GoodsEvaluation.EvaluateInfo>)
                    adapter.notifyDataSetChanged()
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        // Every branch dismisses the loading view, whichever path started the request.
        viewModel.getAddToCartResult().observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    loadingView.dismiss()
                    showToast("已经加入购物车")
                }
                is Result.Failure -> {
                    showToast(it.msg)
                    loadingView.dismiss()
                }
                else -> {
                    loadingView.dismiss()
                }
            }
        })

        // Parses the order confirmation and opens the direct purchase screen.
        viewModel.getConfirmOrderResult().observe(this, androidx.lifecycle.Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    Logger.log(it.data)
                    val orderConfirm = Gson().fromJson(it.data, OrderConfirmBean::class.java)
                    // A sticky post is kept by EventBus for subscribers that register later, so it
                    // can be posted before DirectlyPurchaseActivity is started.
                    EventBus.getDefault().postSticky(orderConfirm)
                    Intent(
                        this@GoodsDetailActivity,
                        DirectlyPurchaseActivity::class.java
                    ).apply {
                        startActivity(this)
                    }
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        // On success the coupon labels are requested again with storeId, so enabled states match
        // the server.
        viewModel.getClaimCouponResult().observe(this, androidx.lifecycle.Observer {
            when (it) {
                is Result.Success -> {
                    showToast("领取优惠券成功")
                    viewModel.loadStoreCoupons(storeId)
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        // Updates the count and icon locally without reloading the goods.
        viewModel.getCollectGoodsResult().observe(this, androidx.lifecycle.Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    showToast("收藏该商品成功")

                    adapter.headerLayout?.getChildAt(0)!!.run {
                        // Parses the current label as an integer and adds one, for example "8"
                        // becomes "9". The label must still hold the number written by bindHeader.
                        findViewById<TextView>(R.id.tv_collect).text = (findViewById<TextView>(R.id.tv_collect).text.toString().toInt() + 1).toString()
                        findViewById<TextView>(R.id.tv_collect).compoundDrawables[1]?.setColorFilter(
                            ContextCompat.getColor(
                                this@GoodsDetailActivity,
                                R.color.main_color
                            ),
                            PorterDuff.Mode.SRC_IN
                        )

                        findViewById<TextView>(R.id.tv_collect).tag = true
                    }
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        viewModel.getCancelCollectGoodsResult().observe(this, androidx.lifecycle.Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    showToast("取消收藏")

                    adapter.headerLayout?.getChildAt(0)!!.run {
                        // Subtracts one from the same label, so "9" becomes "8", then swaps in an
                        // untinted icon.
                        findViewById<TextView>(R.id.tv_collect).text = (findViewById<TextView>(R.id.tv_collect).text.toString().toInt() - 1).toString()
                        val collectIcon =
                            ContextCompat.getDrawable(
                                this@GoodsDetailActivity,
                                R.drawable.ic_good_detail_collect
                            )
                        collectIcon?.clearColorFilter()
                        findViewById<TextView>(R.id.tv_collect).tag = false
                        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            findViewById<TextView>(R.id.tv_collect),
                            null,
                            collectIcon,
                            null,
                            null
                        )
                    }
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        // Fills footerAdapter, which bindFooter has already attached to the list.
        viewModel.getRecommendGoods().observe(this, androidx.lifecycle.Observer {
            when (it) {
                is Result.Success -> {
                    val bean = Gson().fromJson(it.data, HomeBean::class.java)
                    // The title item is added first, so it sits above the recommended goods in the
                    // grid.
                    footerAdapter.addData(SectionHeaderItem())
                    footerAdapter.addData(bean.data)
                    // Adding rows can move the list, so it is scrolled back to the top.
                    findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        // Handles the share request started from iv_share. Every outcome dismisses the loading
        // view, either here or in the Glide callbacks.
        viewModel.getMiniCode().observe(this, androidx.lifecycle.Observer {
            when (it) {
                is Result.Success -> {
                    // "img" is downloaded as a file. An empty or missing value, or a failed
                    // download, ends in onLoadFailed.
                    val url = JSONObject(it.data).optString("img")
                    Glide
                        .with(this@GoodsDetailActivity)
                        .asFile()
                        .load(url)
                        .into(object : CustomTarget<File>() {
                            override fun onLoadCleared(placeholder: Drawable?) {

                            }
                            override fun onResourceReady(
                                resource: File,
                                transition: Transition<in File>?
                            ) {
                                // The popup and toast are posted to the main thread before they
                                // touch views.
                                runOnUiThread {
                                    loadingView.dismiss()
                                    // A file of zero length is treated as a failed download.
                                    if (resource.length() <= 0) {
                                        showToast("数据下载异常，请您重试")
                                    } else {
                                        XPopup.Builder(this@GoodsDetailActivity)
                                            .asCustom(ShareView(this@GoodsDetailActivity).apply {
                                                setShareImage(resource)
                                            })
                                            .show()
                                    }
                                }
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                loadingView.dismiss()
                                showToast("数据下载异常，请您重试")
                            }
                        })
                }
                is Result.Failure -> {
                    loadingView.dismiss()
                    showToast(it.msg)
                }
                else -> {
                    loadingView.dismiss()
                }
            }
        })
    }

    /**
     * Opens the spec picker for goodsDetail. The chosen spec updates goodId, the price and the
     * spec label, then pendingAction decides whether a request follows.
     */
    private fun showSpecDialog() {

        XPopup.Builder(this)
            .asCustom(SpecView(this).apply {
                setGoodsDetail(goodsDetail)
                setListener(object : SpecView.SpecListener {
                    override fun onSpecSelected(specDetail: GoodsDetail.SpecDetail) {
                        // From here on goodId is the spec's id, which later requests use.
                        goodId = specDetail.id
                        adapter.headerLayout?.getChildAt(0)!!.run {
                            findViewById<TextView>(R.id.tv_price).text = "¥" + specDetail.price
                            // This text contains "已选", so the next buy or cart tap skips the
                            // dialog.
                            findViewById<TextView>(R.id.tv_specification).text =
                                "已选 （${specDetail.title}）"

                            when (pendingAction) {
                                2 -> {
                                    ArrayMap<String, Any>().run {
                                        // For example, goodId 57 gives "57|1".
                                        put("cart_id", goodId.toString() + "|1")
                                        put("if_cart", "0")
                                        put("store_id", goodsDetail!!.store.id)
                                        // No loading view is shown on this path, though the
                                        // confirm observer still dismisses it.
                                        viewModel.confirmOrder(this)
                                    }
                                }
                                3 -> {
                                    ArrayMap<String, Any>().run {
                                        put("store_id", goodsDetail!!.store.id)
                                        put("amount", 1)
                                        put("goods_id", goodId)
                                        viewModel.addToCart(this)
                                    }
                                }
                            }
                        }
                    }
                })
            })
            .show()
    }

    /**
     * Dispatches by view id for the header, footer and bottom-bar views that registered this
     * activity as their listener.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_specification -> {
                pendingAction = 1
                showSpecDialog()
            }
            R.id.tv_buy -> {
                if (UserManager2.isLoggedIn()) {
                    // Nothing happens before the goods result arrives or when goodId is not
                    // positive.
                    if (goodsDetail != null && goodId > 0) {
                        val text = adapter.headerLayout?.getChildAt(0)!!
                            .findViewById<TextView>(R.id.tv_specification).text

                        // The label carries the selection state. "已选" is only set by
                        // onSpecSelected, so without it the spec dialog opens with pendingAction 2
                        // and buys once a spec is picked.
                        if (text.contains("已选")) {
                            ArrayMap<String, Any>().run {
                                put("cart_id", goodId.toString() + "|1")
                                put("if_cart", "0")
                                put("store_id", goodsDetail!!.store.id)
                                loadingView.show()
                                viewModel.confirmOrder(this)
                            }
                        } else {
                            pendingAction = 2
                            showSpecDialog()
                        }
                    }
                } else {
                    Intent(
                        this@GoodsDetailActivity,
                        AccountActivity::class.java
                    ).apply {
                        startActivity(this)
                    }
                }
            }
            R.id.tv_add_cart -> {
                if (UserManager2.isLoggedIn()) {
                    if (goodsDetail != null && goodId > 0) {
                        val text = adapter.headerLayout?.getChildAt(0)!!
                            .findViewById<TextView>(R.id.tv_specification).text

                        // Same selection check as buying; without a chosen spec the dialog opens
                        // with pendingAction 3.
                        if (text.contains("已选")) {
                            ArrayMap<String, Any>().run {
                                put("store_id", goodsDetail!!.store.id)
                                put("amount", 1)
                                put("goods_id", goodId)
                                Logger.log(Gson().toJson(this))
                                loadingView.show()
                                viewModel.addToCart(this)
                            }
                        } else {

                            pendingAction = 3
                            showSpecDialog()
                        }
                    }
                } else {
                    Intent(
                        this@GoodsDetailActivity,
                        AccountActivity::class.java
                    ).apply {
                        startActivity(this)
                    }
                }
            }
            R.id.tv_collect -> {
                if (UserManager2.isLoggedIn()) {
                    // The tag is set in bindHeader and in the collect observers. A tap before the
                    // header is bound finds no Boolean here and does nothing.
                    val isCollect = v.tag as? Boolean ?: return
                    if (isCollect) {
                        viewModel.cancelCollectGoods(goodId)
                    } else {
                        viewModel.collectGoods(goodId)
                    }
                } else {
                    Intent(
                        this@GoodsDetailActivity,
                        AccountActivity::class.java
                    ).apply {
                        startActivity(this)
                    }
                }
            }
            // Both shop buttons open the store. The !! throws when store or its id is missing, and
            // ids of 0 or less are ignored.
            R.id.tv_go_shop_2, R.id.tv_go_shop -> {
                goodsDetail?.run {
                    if (store?.id!! > 0) {
                        Intent(
                            this@GoodsDetailActivity,
                            ShopActivity::class.java
                        ).apply {
                            putExtra("shopId", goodsDetail?.store?.id!!)
                            startActivity(this)
                        }
                    }
                }
            }
            // Passes the current goodId, which is the spec id once a spec has been picked.
            R.id.tv_09 -> {
                if (UserManager2.isLoggedIn()) {
                    Intent(
                        this@GoodsDetailActivity,
                        EvaluationListActivity::class.java
                    ).apply {
                        putExtra("goodId", goodId)
                        startActivity(this)
                    }

                } else {
                    Intent(
                        this@GoodsDetailActivity,
                        AccountActivity::class.java
                    ).apply {
                        startActivity(this)
                    }
                }
            }
            R.id.fl_collect_coupon -> {
                if (UserManager2.isLoggedIn()) {
                    // Does nothing until the coupon response has arrived.
                    couponBean?.let {
                        XPopup.Builder(this)
                            .asCustom(CollectCouponsView(this).apply {
                                setMode(0)
                                setCoupons(it.data)
                                setOnCouponSelectListener(object :
                                    CollectCouponsView.CouponSelectListener {
                                    override fun onCouponSelected(bean: CouponBean?) {
                                        bean?.let {
                                            // Claims the picked coupon. Its result goes to the
                                            // claimCouponResult observer, which reloads the labels.
                                            viewModel.claimCoupon(it.id)
                                        }
                                    }
                                })
                            })
                            .show()
                    }
                } else {
                    Intent(
                        this@GoodsDetailActivity,
                        AccountActivity::class.java
                    ).apply {
                        startActivity(this)
                    }
                }
            }
        }
    }
}
