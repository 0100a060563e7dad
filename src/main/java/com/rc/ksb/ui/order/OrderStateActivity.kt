/*
 * Hosts a tabbed order list, with one OrderStateFragment per entry in titles, paged by a ViewPager
 * that is linked to a TabLayout. initViews builds the fragment list, attaches the adapter, links
 * the tabs and then selects the tab given by the intent's "index" extra. The chat icon opens
 * MessageActivity for logged-in users and AccountActivity otherwise.
 */
package com.rc.ksb.ui.order

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

import com.rc.common.base.BaseActivity
import com.rc.ksb.R
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.im.MessageActivity

import kotlinx.android.synthetic.main.activity_order_state.*

import unnamed.UserManager2

class OrderStateActivity : BaseActivity() {

    private val titles = arrayOf("全部", "待付款", "待发货", "待收货", "待评价")
    private val fragments = ArrayList<Fragment>()

    /**
     * Defaults to 0, which is the first tab, when no "index" extra is passed.
     */
    private var tabIndex = 0

    private fun initViews() {
        iv_back.setOnClickListener {
            finish()
        }
        // Clearing first keeps fragments matched one-to-one and in order with titles.
        fragments.clear()
        titles.forEach {
            fragments.add(OrderStateFragment.newInstance(it))
        }
        viewPager.adapter = createPagerAdapter()
        // The tabs are built from the adapter's pages, so the adapter must be set before this
        // call, and a tab can only be selected after it.
        tabLayout.setupWithViewPager(viewPager)
        intent?.let {
            tabIndex = it.getIntExtra("index", 0)
            // getTabAt returns null for an index outside the tab range, so an invalid extra leaves
            // the first tab selected.
            tabLayout.getTabAt(tabIndex)?.select()
        }
        iv_chat.setOnClickListener {
            if (UserManager2.isLoggedIn()) {
                startActivity(Intent(this, MessageActivity::class.java))
            } else {
                startActivity(Intent(this, AccountActivity::class.java))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_state)
        initViews()
    }

    private fun createPagerAdapter(): PagerAdapter =
        object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = fragments.size

            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getPageTitle(position: Int): CharSequence? {
                // The tab label is read from the fragment's "title" argument. If that argument is
                // absent the result is null and the tab has no text.
                return fragments[position].arguments?.getString("title")
            }
        }

}
