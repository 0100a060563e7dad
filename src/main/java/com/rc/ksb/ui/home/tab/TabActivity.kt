/*
 * Shows a category page as tabs over a ViewPager, tinted with one of three colours picked at
 * random. onCreate needs a non-zero itemId extra; it then sets the status bar and layout, and
 * initViews wires up the tab bar and adapter. initViews also takes the title from the cached home
 * index data and asks HotViewModel for the tab list. Each observer rebuilds the shared fragments
 * list with a "精选" page first and one page per ClassBean, then tells the adapter to reload. The
 * adapter reads its count, pages and titles straight from that list, and the selected tab is drawn
 * as a bold white custom view.
 */
package com.rc.ksb.ui.home.tab

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.ClassBean
import com.rc.ksb.bean.HomeIndexBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.home.hot.HotViewModel
import com.google.android.material.tabs.TabLayout
import java.util.Random
import kotlinx.android.synthetic.main.activity_tab.*
import unnamed.CacheManager
import unnamed.StatusBarUtils

class TabActivity : BaseActivity() {

    /**
     * Set in onCreate only after the itemId check passes.
     */
    lateinit var viewModel: HotViewModel

    private var itemId = 0
    private val fragments: ArrayList<Fragment> = arrayListOf()

    /**
     * Readable from outside but set only here. It starts at the first palette entry and is
     * replaced in onCreate.
     */
    var currentColor = "#4772F0"
        private set
    private val colors = arrayListOf("#4772F0", "#FF8644", "#FE425A")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Zero finishes and returns before the layout is set and before viewModel is initialized,
        // so initViews never runs.
        itemId = intent.getIntExtra("itemId", 0)
        if (itemId == 0) {
            showToast("数据有误，请您重试！")
            finish()
            return
        }
        // nextInt(3) yields 0, 1 or 2, one index for each entry in colors.
        currentColor = colors[Random().nextInt(3)]
        // Sets the status bar colour before setContentView, using the same colour that initViews
        // gives the header views.
        StatusBarUtils.setColor(this, Color.parseColor(currentColor))
        setContentView(R.layout.activity_tab)
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(HotViewModel::class.java)
        initViews()
    }

    private fun initViews() {
        fl_layout.setBackgroundColor(Color.parseColor(currentColor))
        tabLayout.setBackgroundColor(Color.parseColor(currentColor))
        tabLayout.addOnTabSelectedListener(createTabSelectedListener())
        viewPager.adapter = createPagerAdapter()
        // Tab titles come from the adapter's getPageTitle, so tabs follow the fragments list.
        tabLayout.setupWithViewPager(viewPager)
        iv_back.setOnClickListener { finish() }

        // Reads the home index JSON cached under "HomeIndexData". A null or empty value skips the
        // title lookup, but the category still loads.
        val cacheString = CacheManager.get(this).getString("HomeIndexData")
        if (itemId > 0) {
            if (!cacheString.isNullOrEmpty()) {
                val indexBean = Gson().fromJson(cacheString, HomeIndexBean::class.java)
                // Collects every tab item whose id equals itemId. Only the first match supplies
                // the back text and the window title.
                val items = arrayListOf<HomeIndexBean.TabItem>().apply {
                    indexBean.item_list.forEach {
                        if (itemId == it.id) {
                            add(it)
                        }
                    }
                }
                if (items.isNotEmpty()) {
                    iv_back.text = items[0].title
                    title = items[0].title
                }
            }
            // Results arrive through categoryData, which is observed below.
            viewModel.loadCategory(itemId)
        } else {
            // Covers negative itemId values, since zero already finished in onCreate.
            title = "商城"
            iv_back.text = "商城特卖"
            viewModel.loadGoodsClasses()
        }
        observeViewModel()
    }

    private fun observeViewModel() {
        // Both observers do the same rebuild, so whichever request ran fills the pager.
        viewModel.categoryData.observe(this, Observer {
            when (it) {
                is Result.Success<*> -> {
                    // data is cast to a JSON array string of ClassBean. The TypeToken keeps the
                    // element type for Gson.
                    val classBeans: List<ClassBean> = Gson().fromJson(it.data as String,
                        object : TypeToken<List<ClassBean>>() {}.type)
                    // Clearing first means a repeated delivery replaces the pages instead of
                    // appending to them.
                    fragments.clear()
                    // The first page gets no class id, unlike the per-class pages.
                    fragments.add(TabFragment.newInstance(
                        "精选", itemId))
                    classBeans.forEach { classBean ->
                        fragments.add(TabFragment.newInstance(
                            classBean.name, itemId, classBean.id))
                    }
                    // Makes getCount and the tab bar pick up the rebuilt list.
                    viewPager.adapter?.notifyDataSetChanged()
                }
                is Result.Failure -> {
                    // A failure shows the message and leaves the existing pages in place.
                    showToast(it.msg)
                }
                else -> {}
            }
        })

        viewModel.goodsClassesData.observe(this, Observer {
            when (it) {
                is Result.Success<*> -> {
                    val classBeans: List<ClassBean> = Gson().fromJson(it.data as String,
                        object : TypeToken<List<ClassBean>>() {}.type)
                    fragments.clear()
                    fragments.add(TabFragment.newInstance(
                        "精选", itemId))
                    classBeans.forEach { classBean ->
                        fragments.add(TabFragment.newInstance(
                            classBean.name, itemId, classBean.id))
                    }
                    viewPager.adapter?.notifyDataSetChanged()
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
    }

    private fun createPagerAdapter() : PagerAdapter = object : FragmentPagerAdapter(supportFragmentManager,
        BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Each title is the fragment's "title" argument; if it is missing, the tab text is
            // null.
            return fragments[position].arguments?.getString("title")
        }
    }


    private fun createTabSelectedListener(): TabLayout.OnTabSelectedListener {
        return object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Removing the custom view brings back the tab's default text rendering.
                tab.setCustomView(null)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.setCustomView(null)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Each selection builds a fresh TextView that copies the tab's text, showing the
                // selected tab in 16sp bold white.
                tab.setCustomView(TextView(this@TabActivity).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    text = tab.text
                    typeface = Typeface.DEFAULT_BOLD
                })
            }
        }
    }

}
