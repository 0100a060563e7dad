/*
 * Hosts the search results: a back button, a search field and a tab strip with one
 * SearchResultFragment per entry in tabTitles. The keyword comes from the "keyword" intent extra
 * in onCreate and again in onNewIntent, and is placed in the field. The field's text is posted as
 * a String event on the default EventBus, and the result fragments search again with it. Fragments
 * read the first keyword through getKeyword.
 */
package com.rc.ksb.ui.search

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter

import com.rc.common.base.BaseActivity
import com.rc.ksb.R
import com.rc.ksb.factory.ViewModelFactory

import kotlinx.android.synthetic.main.activity_search_result.*
import org.greenrobot.eventbus.EventBus

/**
 * 搜索结果界面
 */
class SearchResultActivity : BaseActivity() {

    /**
     * Tab titles and fragments share indexes: page i shows fragments[i], built from tabTitles[i],
     * so both must keep the same length.
     */
    private val tabTitles = arrayOf("全部", "销量")
    private val fragments = ArrayList<Fragment>()

    private var keyword = ""
    fun getKeyword() = this.keyword

    private fun createPagerAdapter(): PagerAdapter {
        // Only the page on screen is moved to resumed; the other pages stay started.
        return object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = fragments.size
            override fun getItem(position: Int) = fragments[position]
            override fun getPageTitle(position: Int) = tabTitles[position]
        }
    }

    private fun setupSearchInput() {
        // Pressing the keyboard search key posts the current text; returning false leaves the
        // action to default handling as well.
        et_input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val input = et_input.text.toString()
                EventBus.getDefault().post(input)
            }
            false
        }
        // Every edit posts the whole current text, so typing a word letter by letter starts one
        // search per keystroke in each registered fragment.
        et_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val input = et_input.text.toString()
                EventBus.getDefault().post(input)
            }

        })
    }

    /**
     * Must run after setContentView, since it uses the inflated views; the list is cleared first
     * so a second call does not add a second set of pages.
     */
    fun initViews() {
        iv_back.setOnClickListener { finish() }
        et_input.setText(keyword)
        // Puts the cursor after the last character.
        et_input.setSelection(keyword.length)
        fragments.clear()
        for (title in tabTitles) {
            fragments.add(SearchResultFragment.createWithTitle(title))
        }
        viewPager.adapter = createPagerAdapter()
        tabLayout.setupWithViewPager(viewPager)
        setupSearchInput()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)
        val searchViewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(SearchViewModel::class.java)
        keyword = intent.getStringExtra("keyword")
        initViews()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.also {
            // The input takes the new keyword; its watcher posts it, so the lists search it.
            keyword = it.getStringExtra("keyword")
            et_input.setText(keyword)
            et_input.setSelection(keyword.length)
        }
    }
}
