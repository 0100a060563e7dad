/*
 * Shows a horizontal list of claimable platform coupons above tabs backed by a ViewPager. The
 * pager holds one CollectCouponFragment per goods class plus a leading 全部 page. initView wires the
 * views, shows the loading popup, starts both loads on CouponViewModel and then subscribes.
 * Results arrive as JSON strings inside Result.Success and are parsed with Gson. Claiming a coupon
 * shows the loading popup again, and each successful claim reloads the coupon list.
 */
package com.rc.ksb.ui.home.coupon

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.ClassBean
import com.rc.ksb.bean.CouponBean
import com.rc.ksb.bean.PlatformCoupon
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.home.coupon.adapter.UniversalCouponAdapter
import com.google.android.material.tabs.TabLayout
import unnamed.Logger
import com.lxj.xpopup.XPopup
import unnamed.StatusBarUtils2

class CollectCouponActivity : BaseActivity(),
    OnItemClickListener,
    OnItemChildClickListener {

    private var viewCache: HashMap<Int, View?>? = null
    private lateinit var adapter: UniversalCouponAdapter
    /**
     * The pager adapter reads this list directly for its count, pages and titles, so changes to it
     * need a notifyDataSetChanged on that adapter.
     */
    private val fragments = ArrayList<Fragment>()
    private lateinit var viewModel: CouponViewModel
    /**
     * One loading popup is shared by the initial loads and by claims. Any observer closes it on a
     * result, so during startup it closes when the faster of the two loads returns.
     */
    private lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect_coupon)

        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(CouponViewModel::class.java)
        loadingView = XPopup.Builder(this).asLoading()
        initView()
    }

    fun initView() {
        getChildView<Toolbar>(R.id.id_toolbar)!!.setNavigationOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        StatusBarUtils2.initToolbar(this, "优惠券", getChildView(R.id.id_toolbar))

        adapter = UniversalCouponAdapter()
        getChildView<RecyclerView>(R.id.recyclerView)!!.layoutManager =
            LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        getChildView<RecyclerView>(R.id.recyclerView)!!.adapter = adapter
        adapter.setOnItemClickListener(this)
        adapter.setOnItemChildClickListener(this)
        adapter.addChildClickViewIds(R.id.tv_collect)

        // Clearing here makes the pager start with zero pages until the goods classes arrive.
        fragments.clear()
        getChildView<TabLayout>(R.id.tabLayout)!!.addOnTabSelectedListener(createTabSelectedListener())
        getChildView<ViewPager>(R.id.viewPager)!!.adapter = createPagerAdapter()
        // setupWithViewPager builds the tabs from the pager adapter's page titles and rebuilds
        // them when that adapter reports a change.
        getChildView<TabLayout>(R.id.tabLayout)!!.setupWithViewPager(getChildView<ViewPager>(R.id.viewPager))

        loadingView.show()
        viewModel.loadPlatformCoupons()
        viewModel.loadGoodsClasses()
        // Subscribing after starting the loads still delivers their results, because a LiveData
        // observer that becomes active receives the latest value.
        observeViewModel()
    }

    fun observeViewModel() {
        viewModel.platformCoupons.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    Logger.log(it.data)
                    val coupon = Gson().fromJson(it.data, PlatformCoupon::class.java)
                    // setNewData replaces all current rows with the parsed coupon list.
                    adapter.setNewData(coupon.data as MutableList<CouponBean>)

                }

                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        viewModel.goodsClasses.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    Logger.log(it.data)
                    // This result is parsed as a list of ClassBean and drives the tabs.
                    val classList: List<ClassBean> =
                        Gson().fromJson(it.data, object : TypeToken<List<ClassBean>>() {}.type)

                    // Pages are rebuilt from scratch: first the 全部 page without an id, then one
                    // page per class in list order. For example, three classes give four tabs,
                    // with the first class at tab index 1.
                    fragments.clear()
                    fragments.add(CollectCouponFragment.newInstance("全部"))
                    classList.forEach {
                        fragments.add(CollectCouponFragment.newInstance(it.name, it.id))
                    }

                    // Notifying the pager adapter makes the ViewPager and the linked TabLayout
                    // pick up the new page count and titles.
                    getChildView<ViewPager>(R.id.viewPager)!!.adapter?.notifyDataSetChanged()
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })

        viewModel.claimResult.observe(this, Observer {
            loadingView.dismiss()
            when (it) {
                is Result.Success -> {
                    showToast("领取优惠券成功")
                    // Reloading refreshes the coupon rows with their post-claim state, and its
                    // result dismisses the loading popup.
                    viewModel.loadPlatformCoupons()
                }
                is Result.Failure -> showToast(it.msg)
                else -> {}
            }
        })
    }

    fun createPagerAdapter(): PagerAdapter {
        // With this behaviour only the visible page reaches the resumed state, while the other
        // pages stay started.
        return object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int {
                return fragments.size
            }

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getPageTitle(position: Int): CharSequence? {
                // Tab labels come from each fragment's "title" argument, and a fragment without
                // that argument gives a null title.
                return fragments[position].arguments?.getString("title")
            }
        }
    }

    fun createTabSelectedListener(): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                tab.setCustomView(null)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.setCustomView(null)
            }

            /**
             * The selected tab gets a bold 16sp TextView carrying the tab's text. Unselecting
             * removes it, so that tab falls back to its default look.
             */
            override fun onTabSelected(tab: TabLayout.Tab) {
                val tabView = TextView(this@CollectCouponActivity)
                tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
                tabView.setTextColor(Color.parseColor("#333333"))
                tabView.gravity = Gravity.CENTER
                tabView.text = tab.getText()
                tabView.typeface = Typeface.DEFAULT_BOLD
                tab.setCustomView(tabView)
            }
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Only tv_collect is registered as a clickable child, so it is the only id expected here.
        // The row's coupon id goes to claimCoupon while the loading popup shows.
        val item = this.adapter.getItem(position)
        when (view.id) {
            R.id.tv_collect -> {
                loadingView.show()
                viewModel.claimCoupon(item.id)
            }
        }
    }

    private fun <T : View> getChildView(id: Int): T? {
        // This is the same per-id lookup cache as elsewhere: a null result is stored but looked up
        // again on the next call.
        if (null == viewCache) viewCache = HashMap()
        var view = viewCache!![id]
        if (null == view) {
            view = findViewById<T>(id)
            viewCache!![id] = view
        }
        return view as T?
    }
}
