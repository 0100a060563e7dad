/*
 * Drives the search screens under Robolectric against the backend returned by backend(), whose db
 * the tests seed and read directly. It covers the categories tab of MainActivity, SearchActivity
 * with its history chips and suggestions, and SearchResultActivity with its two result pages.
 * Activities are built through open, which records each controller so that close destroys it after
 * the test. List rows are read through rows, which first idles the main looper so the latest data
 * is laid out. Navigation is checked by popping started Intents from the activity's shadow.
 * History is compared in three places: the chips in fl_01, the JSON list under searchHistory in
 * CacheManager, and the user's entry in the backend's searchLog.
 */
package com.rc.ksb.search

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.rc.common.app.App
import com.rc.common.widget.FlowLayout
import com.rc.ksb.MainActivity
import com.rc.ksb.R
import com.rc.ksb.TestSupport.backend
import com.rc.ksb.TestSupport.logIn
import com.rc.ksb.TestSupport.settle
import com.rc.ksb.TestSupport.waitUntil
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.goods.GoodsDetailActivity
import com.rc.ksb.ui.home.child.ClassificationActivity
import com.rc.ksb.ui.im.MessageActivity
import com.rc.ksb.ui.search.SearchActivity
import com.rc.ksb.ui.search.SearchFragment
import com.rc.ksb.ui.search.SearchResultActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import unnamed.CacheManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Holds every controller built by open, so close can destroy each one after the test.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Result fragments stay on EventBus until their activity goes: end them with the test. */
    @After
    fun close() = opened.forEach { it.destroy() }

    /**
     * setup runs create, start and resume, so the returned activity is already resumed. A null
     * intent lets Robolectric make a default one for the class.
     */
    private fun <T : FragmentActivity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

    /** The texts of view [id] in the rows a list shows now (after a frame). */
    private fun rows(list: RecyclerView, id: Int = R.id.tv_text): List<String> {
        // Runs the tasks queued or delayed up to 20 ms on the main looper, so the adapter's newest
        // data is laid out as child views before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Only attached children are read, so rows scrolled off screen are missing. A row without
        // view id is dropped by mapNotNull rather than failing.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    /**
     * Chip texts in FlowLayout child order. Each child is cast to TextView, so any other child
     * view would throw ClassCastException.
     */
    private fun chips(activity: SearchActivity) = activity.findViewById<FlowLayout>(R.id.fl_01).let { fl ->
        (0 until fl.childCount).map { (fl.getChildAt(it) as TextView).text.toString() }
    }

    /** iv_clear, then 确定 on the confirm popup. */
    private fun clearHistory(activity: SearchActivity) {
        activity.findViewById<View>(R.id.iv_clear).performClick()
        val found = ArrayList<View>()
        // The popup is found by searching the decor view's tree for the text 确定. found is filled
        // in place, so the condition holds as soon as one match has been added.
        waitUntil { activity.window.decorView.findViewsWithText(found, "确定", View.FIND_VIEWS_WITH_TEXT); found.isNotEmpty() }
        // The first match is clicked; if several views carried the text, the one met first in the
        // tree wins.
        found[0].performClick()
    }

    /**
     * Pops the next recorded Intent, so each call consumes one start: two calls in a row read two
     * different starts, and null comes back once none are left.
     */
    private fun next(activity: FragmentActivity) = shadowOf(activity).nextStartedActivity

    /**
     * The tag follows the form FragmentPagerAdapter uses, android:switcher:<pager id>:<position>,
     * so page 0 is the first tab and 1 the second. The page must already exist or !! throws.
     */
    private fun resultRows(activity: SearchResultActivity, page: Int) = rows(activity.supportFragmentManager
        .findFragmentByTag("android:switcher:${R.id.viewPager}:$page")!!.requireView().findViewById(R.id.recyclerView), R.id.tv_name)

    @Test
    fun categoriesTabShowsClassesFollowsTheGridAndOpensClassesSearchAndMessages() {
        val server = backend()
        val main = open(MainActivity::class.java)
        // The categories tab is opened only after the home data has reached the HomeIndexData
        // cache entry.
        waitUntil { !CacheManager.get(main).getString("HomeIndexData").isNullOrEmpty() }
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // Clicks the second menu item's view (index 1), as a user tap would.
        nav.findViewById<View>(nav.menu.getItem(1).itemId).performClick()
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The nav host swaps fragments after the click, so its view is read only once
        // SearchFragment is the primary navigation fragment.
        waitUntil { host.childFragmentManager.primaryNavigationFragment is SearchFragment }
        val view = host.childFragmentManager.primaryNavigationFragment!!.requireView()
        val left = view.findViewById<RecyclerView>(R.id.recyclerView)
        val grid = view.findViewById<RecyclerView>(R.id.rv_content)
        // one categories?pid= request per first category, each list under its own header
        val firsts = server.db.categories.filter { it.parent == 0 }
        // Each first-level name is followed by its children's names in db order. For example, A
        // with children B and C, then D with none, gives A, B, C, D.
        val expected = firsts.flatMap { f -> listOf(f.name) + server.db.categories.filter { it.parent == f.id }.map { it.name } }
        // itemCount is compared because the grid lays out only the rows that fit; only the first
        // four are then compared by text.
        waitUntil { grid.adapter!!.itemCount == expected.size }
        assertEquals(firsts.map { it.name }, rows(left))
        assertEquals(expected.take(4), rows(grid).take(4))
        // Indices of left rows whose indicator is visible; exactly one is expected at a time.
        fun selected() = rows(left).indices.filter { left.getChildAt(it).findViewById<View>(R.id.indicator).visibility == View.VISIBLE }
        assertEquals(listOf(0), selected())

        // a left tap selects that category alone and brings its header up; scrolling the grid moves the selection back
        left.getChildAt(2).performClick()
        // After the tap, index 2 alone is marked and the grid has scrolled so that category's
        // header is among the laid-out rows.
        assertEquals(listOf(2), selected())
        assertTrue(firsts[2].name in rows(grid))
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_text).text == "新鲜水果" }.performClick()
        next(main).let {
            assertEquals(ClassificationActivity::class.java.name, it.component!!.className)
            // The intent carries the first-level id of the tapped row's section as pid and the
            // row's own id as classId, 301 in the test data.
            assertEquals(firsts[2].id, it.getIntExtra("pid", 0))
            assertEquals(301, it.getIntExtra("classId", 0))
        }
        // Scrolling the grid to the top and letting rows run a frame moves the marker back to the
        // first category. This checks the grid-to-list direction of the sync.
        grid.scrollToPosition(0)
        rows(grid)
        assertEquals(listOf(0), selected())
        view.findViewById<View>(R.id.tv_search).performClick()
        assertEquals(SearchActivity::class.java.name, next(main).component!!.className)
        // messages: the login screen for a guest, the message list once logged in
        view.findViewById<View>(R.id.iv_chat).performClick()
        // The same iv_chat tap is checked twice: as a guest it opens AccountActivity, and after
        // logIn it opens MessageActivity.
        assertEquals(AccountActivity::class.java.name, next(main).component!!.className)
        logIn(server)
        view.findViewById<View>(R.id.iv_chat).performClick()
        assertEquals(MessageActivity::class.java.name, next(main).component!!.className)
    }

    @Test
    fun searchMergesHistorySuggestsSubmitsAndClearsHistory() {
        val server = backend()
        val user = logIn(server)
        // The backend log and the cache are seeded with different words, so the merge shows:
        // cached 坚果 first, then the logged 咖啡.
        server.db.searchLog[user.id] = mutableListOf("咖啡")
        CacheManager.get(App.app).put("searchHistory", Gson().toJson(listOf("坚果")))
        val activity = open(SearchActivity::class.java)
        // the cached history plus the backend's search log, saved back
        waitUntil { chips(activity) == listOf("坚果", "咖啡") }
        // The merged list is written back to the cache as a JSON array.
        assertEquals("[\"坚果\",\"咖啡\"]", CacheManager.get(App.app).getString("searchHistory"))

        val input = activity.findViewById<EditText>(R.id.et_input)
        val suggestions = activity.findViewById<RecyclerView>(R.id.recyclerView)
        input.setText("橙")
        // Suggestion rows are read through android.R.id.text1; both titles contain the typed 橙.
        waitUntil { rows(suggestions, android.R.id.text1) == listOf("赣南脐橙 5斤装", "NFC鲜榨橙汁 1L*6") }
        // A tapped suggestion searches its full title but adds no chip: the chips checked next
        // gain only 橙.
        suggestions.getChildAt(1).performClick()
        assertEquals("NFC鲜榨橙汁 1L*6", next(activity).getStringExtra("keyword"))

        // iv_search submits the text still in the box. It is appended after the older words, in
        // both the chips and the cache.
        activity.findViewById<View>(R.id.iv_search).performClick()
        assertEquals(listOf("坚果", "咖啡", "橙"), chips(activity))
        assertEquals("[\"坚果\",\"咖啡\",\"橙\"]", CacheManager.get(App.app).getString("searchHistory"))
        next(activity).let {
            assertEquals(SearchResultActivity::class.java.name, it.component!!.className)
            assertEquals("橙", it.getStringExtra("keyword"))
            // flags must equal FLAG_ACTIVITY_SINGLE_TOP exactly, so no other flag may be set on
            // the result intent.
            assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, it.flags)
        }
        // Chip 0 is the oldest entry, so the tap searches 坚果.
        activity.findViewById<FlowLayout>(R.id.fl_01).getChildAt(0).performClick()
        assertEquals("坚果", next(activity).getStringExtra("keyword"))

        // clearing asks first; 确定 empties the chips, the cache and the backend's log
        clearHistory(activity)
        // The user's searchLog entry must become null, not an empty list; the chips and the cache
        // entry are then checked.
        waitUntil { server.db.searchLog[user.id] == null }
        assertEquals(emptyList<String>(), chips(activity))
        assertNull(CacheManager.get(App.app).getString("searchHistory"))
    }

    @Test
    fun emptyKeywordIsNotSavedAndListsAllGoodsAndAGuestClearsHistoryLocally() {
        val server = backend()
        CacheManager.get(App.app).put("searchHistory", Gson().toJson(listOf("坚果")))
        val activity = open(SearchActivity::class.java)
        val input = activity.findViewById<EditText>(R.id.et_input)
        input.setText("橙")
        // Typing and then emptying the box leaves the suggestion list hidden.
        input.setText("")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerView).visibility)
        // Both submit paths, the search icon and the IME search action, run with an empty box.
        // Each starts a result screen, but neither adds a chip or changes the cache.
        activity.findViewById<View>(R.id.iv_search).performClick()
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("坚果"), chips(activity))
        assertEquals("[\"坚果\"]", CacheManager.get(App.app).getString("searchHistory"))
        // The first started intent is kept to open the result screen later; the second is read
        // below and dropped.
        val intent = next(activity)
        assertEquals("", intent.getStringExtra("keyword"))
        assertEquals("", next(activity).getStringExtra("keyword"))
        // a guest has no log on the backend: clearing empties the chips and asks for no login
        clearHistory(activity)
        settle()
        assertEquals(emptyList<String>(), chips(activity))
        // No toast having been shown is how the test tells that no login was asked for.
        assertNull(ShadowToast.getTextOfLatestToast())

        // the result screen asks with the empty keyword: every goods
        val results = open(SearchResultActivity::class.java, intent)
        // Page 0 is the full list. With the empty keyword, its item count must reach the number of
        // goods in the db.
        val all = results.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:0")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { all.adapter!!.itemCount == server.db.goods.size }
        // The first row is goods 1; db.goods is looked up by id.
        assertEquals(server.db.goods.getValue(1).title, resultRows(results, 0).first())
        // Editing the box on the result screen searches again without a submit. tv_empty is read
        // with ?. because the view may not exist until a search comes back empty.
        results.findViewById<EditText>(R.id.et_input).setText("没有的东西")
        waitUntil { results.findViewById<TextView>(R.id.tv_empty)?.text == "没有搜索到该商品" }
    }

    @Test
    fun resultsListAllAndBySalesSearchAgainAndOpenGoods() {
        val server = backend()
        val user = logIn(server)
        // The keyword arrives as the intent's keyword extra and is shown in the box.
        val activity = open(SearchResultActivity::class.java, Intent(App.app, SearchResultActivity::class.java).putExtra("keyword", "橙"))
        assertEquals("橙", activity.findViewById<EditText>(R.id.et_input).text.toString())
        // The two pages order the same two matches differently: page 0 lists NFC鲜榨橙汁 first, page 1
        // lists 赣南脐橙 first.
        waitUntil { resultRows(activity, 0) == listOf("NFC鲜榨橙汁 1L*6", "赣南脐橙 5斤装") }
        waitUntil { resultRows(activity, 1) == listOf("赣南脐橙 5斤装", "NFC鲜榨橙汁 1L*6") }
        // Opening the screen with a keyword logs it for the logged-in user.
        assertEquals(listOf("橙"), server.db.searchLog[user.id])

        activity.findViewById<EditText>(R.id.et_input).setText("咖啡")
        // Changing the text searches both pages again. Below, the new word must be at the head of
        // the log, so the log is newest first.
        waitUntil { resultRows(activity, 0) == listOf("冷萃咖啡液 12颗") && resultRows(activity, 1) == listOf("冷萃咖啡液 12颗") }
        assertEquals("咖啡", server.db.searchLog[user.id]!!.first())

        activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:0")!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        next(activity).let {
            assertEquals(GoodsDetailActivity::class.java.name, it.component!!.className)
            // The first row after the 咖啡 search is goods 6, its only match.
            assertEquals(6, it.getIntExtra("goodId", 0))
        }
    }
}
