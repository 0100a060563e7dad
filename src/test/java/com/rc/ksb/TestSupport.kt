package com.rc.ksb

import android.os.Looper
import androidx.core.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.rc.common.app.App
import com.rc.stubserver.BackendServer
import com.rc.stubserver.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import unnamed.CacheManager
import unnamed.UserManager
import java.util.concurrent.CopyOnWriteArrayList

/** What the tests share: the backend replacement, a stored session, waiting for answers on the main looper. */
object TestSupport {
    const val PHONE = "13800000001"

    /**
     * The backend replacement, started once per JVM and set back to its seed data. Also forgets the folders
     * FileProvider keeps in a static cache: each test has new ones, as a new process would.
     */
    fun backend(): BackendServer {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        return BackendServer.start().apply { reset() }
    }

    /** Idles the main looper until [done] holds: answers arrive from worker threads. At most 10 s. */
    fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("condition not met in 10 s", done())
    }

    /** Lets the main looper run the answers now in flight, for a check that nothing else happens. */
    fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    /** Runs [block] and fails on an exception left uncaught on any thread, which would end the app's process. */
    fun noCrash(block: () -> Unit) {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try { block() } finally { Thread.setDefaultUncaughtExceptionHandler(before) }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /**
     * The next page of this list, failed by the gateway on [path], shows the retry footer; the footer's tap, answered
     * now, asks for that page again. A next page the list asked for on its own lands first.
     */
    fun BaseQuickAdapter<*, *>.failedPageIsAskedAgain(server: BackendServer, path: String) {
        waitUntil { !loadMoreModule.isLoading }
        server.gateway[path] = 502
        loadMoreModule.loadMoreToLoading()
        waitUntil { loadMoreModule.loadMoreStatus == LoadMoreStatus.Fail }
        server.gateway.clear()
        loadMoreModule.loadMoreToLoading()
    }

    /** A logged-in session, stored where LoginFragment stores it. */
    fun logIn(server: BackendServer, phone: String = PHONE): User {
        val token = server.tokenFor(phone)
        val user = server.db.users.values.first { it.mobile == phone }
        CacheManager.get(App.app.cacheDir).put("token", token)
        UserManager.getInstance().put("AccountIm", "ksb_user_${user.id}")
        UserManager.getInstance().put("ImPassword", user.imPassword)
        return user
    }

    /** The first view under this one showing exactly [text], or null. */
    fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /** The list's row showing [text], laid out tall enough to bind every row; throws when there is none. */
    fun RecyclerView.rowWith(text: String): View {
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 20000)
        return (0 until childCount).map { getChildAt(it) }.first { it.withText(text) != null }
    }

    /** ARouter keeps static state across tests: bind it to this test's App again, as App.onCreate does. */
    fun routerForThisApp() {
        ARouter.getInstance().destroy()
        App.registerRoutes()
        ARouter.init(App.app)
    }
}
