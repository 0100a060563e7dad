/*
 * Shows a top-level category's secondary categories as tabs over a ViewPager, with one
 * ClassificationFragment per tab. onCreate reads pid and classId from the intent and creates the
 * view model. initViews then attaches a pager adapter that reads the shared fragments list, and
 * starts the load. When the secondary-class JSON arrives, the list is rebuilt, the adapter is
 * notified and the tab whose id equals classId is selected. setTitle also pushes the title into
 * the toolbar, and fragments call it when they resume.
 */
package com.rc.ksb.ui.home.child

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.SecondaryClassBean
import com.rc.ksb.factory.ViewModelFactory

import kotlinx.android.synthetic.main.activity_classification.*

import unnamed.Logger
import unnamed.StatusBarUtils2

class ClassificationActivity : BaseActivity(), View.OnClickListener {

    /**
     * 顶级id
     */
    private var pid = 0

    /**
     * 二级id, 用来高亮那一个
     */
    private var classId = 0

    private lateinit var viewModel: ChildViewModel

    /**
     * Backing list shared with the pager adapter, which reads it live; it is cleared and refilled
     * on each successful load.
     */
    private val fragments = ArrayList<Fragment>()

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches onResume, where
     * ClassificationFragment loads its goods and sets the activity title.
     */
    private fun createPagerAdapter() = object : FragmentPagerAdapter(
        supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            val fragment = fragments[position]
            // Tab text is the "title" argument put in by ClassificationFragment.newInstance; it is
            // null when the fragment has no arguments.
            return fragment.arguments?.getString("title")
        }
    }

    private fun observeData() {
        viewModel.secondaryClassesLiveData.observe(this, Observer {
            when (it) {
                is Result.Success -> {
                    Logger.log(it.data)
                    // The body is a JSON array; the TypeToken keeps the element type, which
                    // erasure would otherwise drop.
                    val list = Gson().fromJson<List<SecondaryClassBean>>(
                        it.data,
                        object : TypeToken<List<SecondaryClassBean>>() {}.type
                    )

                    fragments.clear()
                    list.forEach { secondClassBean ->
                        val fragment =
                            ClassificationFragment.newInstance(secondClassBean.name, secondClassBean.id)
                        fragments.add(fragment)
                    }

                    // Must follow the rebuild so the pager and the tabs linked to it pick up the
                    // new fragments and titles.
                    viewPager.adapter?.notifyDataSetChanged()

                    // Linear search for classId. For example, with ids [5, 8, 9] and classId 8,
                    // tab 1 is selected; with no match, no tab is selected explicitly.
                    for (index in list.indices) {
                        val secondaryClassBean = list[index]
                        if (secondaryClassBean.id == classId) {
                            tabLayout.getTabAt(index)?.select()
                            break
                        }
                    }

                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
    }

    private fun initViews() {
        iv_more.setOnClickListener(this)
        id_toolbar.setNavigationOnClickListener { finish() }
        viewPager.adapter = createPagerAdapter()
        tabLayout.setupWithViewPager(viewPager)
        initData()
    }

    private fun initData() {
        // The request starts before the observer is attached, and LiveData hands its latest value
        // to the observer once the activity is active.
        viewModel.loadSecondaryClasses(pid)
        observeData()
    }

    override fun onClick(v: View) {
        when (v.id) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both default to 0 when the extra is absent.
        pid = intent.getIntExtra("pid", 0)
        classId = intent.getIntExtra("classId",0)
        setContentView(R.layout.activity_classification)
        // Each fragment gets its own ChildViewModel scoped to itself, so this instance only serves
        // the secondary-class list.
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(ChildViewModel::class.java)
        initViews()
    }

    /**
     * Every call, including those from fragments on resume, also redraws the toolbar title; a null
     * title becomes an empty string.
     */
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        StatusBarUtils2.initToolbar(this, title?.toString() ?: "", toolbar = id_toolbar)
    }
}
