/*
 * Shows one shop's page: its header with logo, name, counts and favourite state, a coupon strip, a
 * search box over a result list, and a tab pager of ShopGoodsFragment pages. onCreate reads
 * shopId, builds the view model and then calls initViews. initViews starts the detail and coupon
 * loads and registers the observers that fill the screen. User actions go to view model calls, and
 * their success observers reload the detail or coupons so the screen catches up. The price tab
 * toggles a sort direction that is posted on the default EventBus.
 */
package com.rc.ksb.ui.shop

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.CouponBean
import com.rc.ksb.bean.HomeBean
import com.rc.ksb.bean.ShopBean
import com.rc.ksb.bean.ShopCouponBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.home.hot.adapter.HotAdapter
import com.rc.ksb.ui.im.ChatActivity
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_shop.*
import unnamed.CacheManager
import unnamed.DisplayUtils
import unnamed.Logger
import unnamed.UserManager2
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.EventBus
import com.lxj.xpopup.XPopup

class ShopActivity: BaseActivity(),View.OnClickListener {

    private lateinit var viewModel: ShopViewModel

    /**
     * Tab and fragment positions follow this order. The price entry sits at index 3, which onClick
     * selects with getTabAt(3), so reordering the list breaks that branch.
     */
    private val titles = arrayListOf("全部", "最新", "销量", "价格")

    /**
     * Filled in initViews, one fragment per title, before the pager adapter that indexes into it
     * is attached.
     */
    private val fragments = ArrayList<Fragment>()

    /**
     * Zero means no id was passed, and onCreate closes the screen in that case.
     */
    private var shopId = 0
    /**
     * Copied from is_collect on each detail load. The collect click uses it to choose between
     * adding and removing the favourite.
     */
    private var collected = false
    /**
     * Starts false, so the first click on the price tab always sorts up; each later click flips
     * the direction.
     */
    private var priceSortUp = false
    /**
     * Empty until a shop detail arrives, so a chat opened before that passes an empty account.
     */
    private var imName = ""
    /**
     * Last coupon response, or null before one arrives, in which case coupon clicks do nothing.
     */
    private var coupon: ShopCouponBean? = null

    private lateinit var adapter: HotAdapter

    private fun createPagerAdapter(): PagerAdapter {
        // With this behaviour only the visible page is moved to the resumed state; pages off
        // screen stay started.
        return object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
    }

    private fun observeViewModel() {
        viewModel.getCollectShopLive().observe(this, Observer {
            when(it){
                is Result.Success -> {
                    Logger.log(it.data)
                    showToast("已收藏")
                    // Reloading the detail refreshes collected, the icon and the favourite count
                    // shown in tv_02.
                    viewModel.loadShopDetail(shopId)
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        viewModel.getCancelCollectShopLive().observe(this, Observer {
            when(it){
                is Result.Success -> {
                    Logger.log(it.data)
                    showToast("取消收藏")
                    // The same reload as after collecting, so the icon goes back to the normal
                    // drawable.
                    viewModel.loadShopDetail(shopId)
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        viewModel.getShopDetailLive().observe(this, Observer {
            when(it){
                is Result.Success -> {
                    // Passes a possibly null bean on to showShopInfo, which then shows only the
                    // chat and collect buttons.
                    val shopBean = Gson().fromJson(it.data,ShopBean::class.java)
                    showShopInfo(shopBean)
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        viewModel.getShopCouponsLive().observe(this, Observer {
            when(it){
                is Result.Success -> {
                    coupon = Gson().fromJson(it.data, ShopCouponBean::class.java)
                    coupon?.let {
                        // total decides how many entries of data are read: 0 hides the strip, 1
                        // uses the first entry, and any other value uses the first two. For
                        // example, min_amount 100 and value 10 give the label "满100减10". tv_coupon
                        // is only ever made visible here, never hidden.
                        when (it.total) {
                            0 -> {
                                tv_04.visibility = View.GONE
                                tv_05.visibility = View.GONE

                                view_coupon.visibility = View.GONE
                            }
                            1 -> {
                                val first = it.data!![0]
                                if (first.enabled!!) {
                                    tv_04.text = "满${first.min_amount}减${first.value}"
                                    tv_04.visibility = View.VISIBLE
                                    tv_coupon.visibility = View.VISIBLE
                                } else {
                                    tv_04.visibility = View.GONE
                                }

                                tv_05.visibility = View.GONE
                            }
                            else -> {
                                var data = it.data!![0]
                                if (data.enabled!!) {
                                    tv_04.text = "满${data.min_amount}减${data.value}"
                                    tv_04.visibility = View.VISIBLE
                                    tv_coupon.visibility = View.VISIBLE
                                } else {
                                    tv_04.visibility = View.GONE
                                }

                                // The same check as for the first coupon, reused for the second
                                // entry and tv_05.
                                data = it.data!![1]
                                if (data.enabled!!) {
                                    tv_05.text = "满${data.min_amount}减${data.value}"
                                    tv_05.visibility = View.VISIBLE
                                    tv_coupon.visibility = View.VISIBLE
                                } else {
                                    tv_05.visibility = View.GONE
                                }
                            }
                        }
                    } ?: kotlin.run {
                        tv_04.visibility = View.GONE
                        tv_05.visibility = View.GONE

                        view_coupon.visibility = View.GONE
                    }
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        viewModel.getClaimCouponLive().observe(this, Observer {
            when(it){
                is Result.Success -> {
                    showToast("领取优惠券成功")
                    // Reloading the coupons redraws the labels, for example when a coupon becomes
                    // disabled after it is claimed.
                    viewModel.loadShopCoupons(shopId)
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        viewModel.getShopGoodsLive().observe(this, Observer {
            when(it){
                is Result.Success -> {
                    val homeBean = Gson().fromJson(it.data,HomeBean::class.java)
                    // setNewData replaces the previous results, so each search shows only its own
                    // first page.
                    adapter.setNewData(homeBean.data as MutableList<HomeBean.Data>)
                    // The empty view is set after the data, and its text is then changed to the
                    // "no such goods" message for searches with no hits.
                    adapter.setEmptyView(R.layout.lib_layout_empty_view)
                    adapter.emptyLayout?.findViewById<TextView>(R.id.tv_empty)?.apply {
                        text = "没有搜索到该商品"
                    }
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        //搜索
        et_input.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Every edit that leaves text in the box sends a new search, so typing one word sends
            // one request per keystroke. Clearing the box only hides the list and sends nothing.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(TextUtils.isEmpty(et_input.text.toString())){
                    recyclerView.visibility = View.GONE
                }else{
                    recyclerView.visibility = View.VISIBLE

                    performSearch()
                }
            }

        })

        et_input.setOnEditorActionListener(object: TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    performSearch()
                }
                // Returning false lets the keyboard run its default handling after the search is
                // sent.
                return false
            }

        })
    }

    /**
     * Always asks for page 1 with 10 items, limited to this shop's store_id and the current
     * keyword. Blank input sends nothing, which covers the search icon and the keyboard action.
     */
    private fun performSearch(){
        if(!TextUtils.isEmpty(et_input.text.toString())){
            val params = ArrayMap<String,Any>()
            params["page"] = 1
            params["pageSize"] = 10
            params["store_id"] = shopId
            params["keyword"] = et_input.text.toString()

            Logger.log(Gson().toJson(params))
            viewModel.loadShopGoods(params)
        }
    }

    private fun showShopInfo(shop: ShopBean?){
        // Chat and collect are shown even when shop is null. In that case nothing else is filled.
        tv_chat.visibility = View.VISIBLE
        tv_collect.visibility = View.VISIBLE

        shop?.let {
            it.index_data?.let { index ->
                if (!TextUtils.isEmpty(index)) {
                    Logger.log(Gson().toJson(index))
                    // Non-empty index_data switches to the custom layout and is stored under
                    // "shopCustomize" for customizeView. Tabs and search are then hidden;
                    // INVISIBLE keeps the search row's space in the layout.
                    CacheManager.get(this@ShopActivity).put("shopCustomize", index)

                    customizeView.visibility = View.VISIBLE

                    viewPager.visibility = View.GONE
                    tabLayout.visibility = View.GONE
                    et_input.visibility = View.INVISIBLE
                    iv_search.visibility = View.INVISIBLE

                    customizeView.setShopId(shopId)
                } else {
                    // An empty value overwrites anything cached by an earlier shop, so the custom
                    // view does not read stale layout data.
                    CacheManager.get(this@ShopActivity).put("shopCustomize", "")

                    customizeView.visibility = View.GONE

                    viewPager.visibility = View.VISIBLE
                    tabLayout.visibility = View.VISIBLE
                    et_input.visibility = View.VISIBLE
                    iv_search.visibility = View.VISIBLE
                }
            } ?: kotlin.run {
                // Null index_data is handled the same as an empty string.
                CacheManager.get(this@ShopActivity).put("shopCustomize", "")

                customizeView.visibility = View.GONE

                viewPager.visibility = View.VISIBLE
                tabLayout.visibility = View.VISIBLE
                et_input.visibility = View.VISIBLE
                iv_search.visibility = View.VISIBLE
            }

            Glide.with(this)
                .load(shop.logo)
                .error(R.drawable.ic_vector_drawable_image_error)
                .centerCrop()
                .placeholder(R.drawable.ic_vector_drawable_loading)
                .into(iv_image)

            tv_name.text = shop.store_name
            tv_01.text = "总销量${shop.sales_num}  |"
            tv_02.text = "  ${shop.collect_num}人收藏  |"
            tv_03.text = "  ${shop.evaluate_num}人评价"

            // Both fields are updated on every detail load, so later clicks on chat or collect use
            // the newest values.
            collected = shop.is_collect
            imName = shop.im_name

            if (shop.is_collect) {
                //已收藏
                val drawable = ContextCompat.getDrawable(this, R.drawable.ic_shop_collect_selected)
                // Both collect icons are drawn at 10dp square.
                val iconSize = DisplayUtils.dpToPx(this,10f)
                tv_collect.setDrawable(0, drawable, iconSize, iconSize)
            } else {
                //未收藏
                val drawable = ContextCompat.getDrawable(this, R.drawable.ic_shop_collect_normal)
                val iconSize = DisplayUtils.dpToPx(this,10f)
                tv_collect.setDrawable(0, drawable, iconSize, iconSize)
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun initViews() {
        // Clearing first means a second call does not append a duplicate set of pages. shopId must
        // already be set, because each fragment gets it at creation.
        fragments.clear()
        for (tabName in titles) {
            fragments.add(ShopGoodsFragment.newInstance(tabName,shopId))
        }

        iv_back.setOnClickListener{
            finish()
        }

        viewPager.adapter = createPagerAdapter()

        for (tabName in titles) {
            val tab = tabLayout.newTab().setText(tabName)
            // Only the price tab gets a custom view. Its clicks come to onClick with v set to this
            // inflated view, where the ll_layout branch finds the arrow images inside it.
            if (tabName == "价格") {
                val view = layoutInflater.inflate(R.layout.include_shop_price_sort, null)
                view.setOnClickListener(this)
                tab.setCustomView(view)
            }
            tabLayout.addTab(tab)
        }

        // The pager and tabs are linked by hand with two listeners. Selecting a tab that is
        // already selected, or setting the current page, stops the two from calling each other in
        // a loop.
        viewPager.addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener(){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                tabLayout.getTabAt(position)?.select()
            }
        })

        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                viewPager.currentItem = tabLayout.selectedTabPosition
            }
        })

        tv_coupon.setOnClickListener(this)
        tv_collect.setOnClickListener(this)
        tv_04.setOnClickListener(this)
        tv_05.setOnClickListener(this)
        view_coupon.setOnClickListener(this)
        tv_chat.setOnClickListener(this)
        iv_search.setOnClickListener(this)

        // The adapter must exist before observeViewModel, because the goods observer writes into
        // it.
        adapter = HotAdapter()

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        //获取数据
        viewModel.loadShopDetail(shopId)
        // These loads are started before the observers are registered in the next call.
        viewModel.loadShopCoupons(shopId)

        //观察数据变化
        observeViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.extras?.let {
            // Missing extras leave shopId at 0, which the check below handles.
            shopId = it.getInt("shopId", 0)//0为默认值
        }

        // Zero means the "shopId" extra was absent. Finishing and returning here skips
        // setContentView and the viewModel setup, so no view or lateinit field is touched
        // afterwards.
        if(shopId == 0){
            showToast("数据异常，请您重试！")
            finish()
            return
        }

        setContentView(R.layout.activity_shop)

        // The view model must exist before initViews, which starts loads and registers observers
        // through it.
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(ShopViewModel::class.java)

        initViews()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Every coupon view opens the same popup, in mode 0, listing all coupons from the last
            // response. Picking one claims it by id, and the claim observer then reloads the list.
            R.id.tv_coupon, R.id.tv_04, R.id.tv_05, R.id.view_coupon -> {
                coupon?.let {
                    val builder = XPopup.Builder(this)
                    val couponsView = CollectCouponsView(this).run {
                        setMode(0)
                        setCoupons(coupon!!.data)

                        setOnCouponSelectListener(object: CollectCouponsView.CouponSelectListener {
                            override fun onCouponSelected(coupon: CouponBean?) {
                                coupon?.let {
                                    viewModel.claimCoupon(coupon.id)
                                }
                            }
                        })

                        this
                    }
                    builder.asCustom(couponsView)
                    couponsView.show()
                }
            }
            // Chat and collect both need a login; without one the user is sent to AccountActivity
            // and nothing else happens.
            R.id.tv_chat -> {
                if(UserManager2.isLoggedIn()){
                    val intent = Intent(this@ShopActivity, ChatActivity::class.java)
                    intent.putExtra("account",imName)
                    intent.putExtra("shopId",shopId)
                    startActivity(intent)
                }else{
                    startActivity(Intent(this@ShopActivity,AccountActivity::class.java))
                }
            }
            R.id.tv_collect -> {
                if(UserManager2.isLoggedIn()){
                    if (collected) {
                        //已经收藏，需要删除收藏
                        viewModel.cancelCollectShop(shopId.toString())
                    } else {
                        //没有收藏，需要添加收藏
                        viewModel.collectShop(shopId)
                    }
                }else{
                    startActivity(Intent(this@ShopActivity,AccountActivity::class.java))
                }
            }
            R.id.iv_search -> performSearch()
            // Reached only from the price tab's custom view. The tab is selected first, then the
            // arrow images and priceSortUp are flipped together.
            R.id.ll_layout -> {
                //价格点击
                tabLayout.getTabAt(3)?.select()

                if (!priceSortUp) {
                    priceSortUp = true

                    v.findViewById<ImageView>(R.id.iv_up).setImageResource(R.drawable.ic_arrow_up_selected)
                    v.findViewById<ImageView>(R.id.iv_down).setImageResource(R.drawable.ic_arrow_down_normal)

                    // 1 is posted for ascending and 2 for descending, through the default EventBus
                    // to whatever subscribers are registered there.
                    EventBus.getDefault().post(1)
                } else {
                    priceSortUp = false

                    v.findViewById<ImageView>(R.id.iv_up).setImageResource(R.drawable.ic_arrow_up_normal)
                    v.findViewById<ImageView>(R.id.iv_down).setImageResource(R.drawable.ic_arrow_down_selected)

                    EventBus.getDefault().post(2)
                }
            }
        }
    }
}
