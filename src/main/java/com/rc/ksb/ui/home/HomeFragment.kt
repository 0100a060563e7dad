package com.rc.ksb.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.HomeIndexBean
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.home.child.ChildFragment
import com.rc.ksb.ui.home.hot.HotFragment
import com.rc.ksb.ui.home.hot.HotViewModel
import unnamed.CacheManager

/**
 * The home tab: loads the home index (user/index), keeps it in the cache as "HomeIndexData" for
 * the pages that read it, and shows the hot page plus one page per first category under tabs.
 * Without an answer the cached index, if any, is shown.
 */
class HomeFragment : BaseFragment() {

    private lateinit var viewModel: HotViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(HotViewModel::class.java)
        viewModel.indexData.observe(viewLifecycleOwner, Observer {
            if (it is Result.Success) {
                CacheManager.get(context).put("HomeIndexData", it.data)
            } else if (it is Result.Failure) {
                showToast(it.msg)
            }
            val indexData = CacheManager.get(context).getString("HomeIndexData")
            if (!indexData.isNullOrEmpty()) showPages(Gson().fromJson(indexData, HomeIndexBean::class.java))
        })
        viewModel.loadIndex()
    }

    private fun showPages(indexBean: HomeIndexBean) {
        val categories = indexBean.first_category
        val viewPager = requireView().findViewById<ViewPager>(R.id.viewPager)
        // Only the page on screen is resumed, so each page loads its data when it is shown.
        viewPager.adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = categories.size + 1

            override fun getItem(position: Int): Fragment =
                if (position == 0) HotFragment.newInstance(HOT_TITLE)
                else ChildFragment.newInstance(categories[position - 1].name, categories[position - 1].id)

            override fun getPageTitle(position: Int): CharSequence =
                if (position == 0) HOT_TITLE else categories[position - 1].name
        }
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
    }

    companion object {
        private const val HOT_TITLE = "热门"
    }
}
