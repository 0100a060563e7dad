/*
 * Robolectric tests of the address screens against the backend replacement: adding, editing,
 * making one address default, deleting after confirmation, picking an address for an order, and
 * the rules that enable the form's save button. Rows are found with rowWith, which lays the list
 * out tall enough to bind every row, and a missing row throws, so runCatching turns that into a
 * condition for waitUntil. The add and edit form is an EditAddressView placed in the activity's
 * content view, and the region comes from the city picker dialog. Checks read both the screen and
 * the backend's address table.
 */
package com.rc.ksb.address

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.rc.ksb.MainActivity
import com.rc.ksb.R
import com.rc.ksb.TestSupport.backend
import com.rc.ksb.TestSupport.logIn
import com.rc.ksb.TestSupport.rowWith
import com.rc.ksb.TestSupport.settle
import com.rc.ksb.TestSupport.waitUntil
import com.rc.ksb.TestSupport.withText
import com.rc.ksb.ui.address.AddressListActivity
import com.rc.ksb.ui.address.widget.EditAddressView
import com.rc.ksb.ui.order.ConfirmOrderActivity
import com.rc.stubserver.Address
import com.rc.stubserver.BackendServer
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddressTest {
    private lateinit var server: BackendServer

    @Before
    fun start() {
        // Sticky events outlive a test in the shared EventBus, so they are removed before each
        // one.
        EventBus.getDefault().removeAllStickyEvents()
        server = backend()
    }

    private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)

    /**
     * single() fails when no form or more than one form is shown.
     */
    private fun form(activity: Activity) =
        content(activity).let { c -> (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<EditAddressView>().single() }

    private fun EditAddressView.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Picks in the city picker dialog the province, city and district, as a user taps them. */
    private fun pickRegion(form: EditAddressView, vararg names: String) {
        form.findViewById<View>(R.id.tv_area).performClick()
        // The picker is the latest dialog; each name is clicked in the given order, and !! fails
        // when a name is not on screen.
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        names.forEach { picker.withText(it)!!.performClick() }
    }

    private fun mine(activity: MainActivity): View {
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        // Menu index 3 is the user centre tab, the fourth of the bottom navigation.
        nav.findViewById<View>(nav.menu.getItem(3).itemId).performClick()
        settle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment!!.requireView()
    }

    @Test
    fun addressListAddsEditsSetsDefaultDeletesAndPicksForAnOrder() {
        val user = logIn(server)
        // A default address for this user is put in the backend under a fresh id before any screen
        // asks for the list.
        val home = server.db.next().also {
            server.db.addresses[it] = Address(it, user.id, mapOf("userName" to "李四", "phone" to "13900000002", "province" to "北京市",
                "city" to "北京市", "area" to "海淀区", "address" to "中关村1号"), true)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mine(main).findViewById<RecyclerView>(R.id.recyclerView).rowWith("收货地址").performClick()
        // The intent the mine screen started is handed to the list activity, as the system would.
        val activity = Robolectric.buildActivity(AddressListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The list fills only after the backend answer, so the wait retries until a row with the
        // name exists.
        waitUntil { runCatching { list.rowWith("李四") }.isSuccess }
        assertEquals("默认", list.rowWith("李四").findViewById<TextView>(R.id.checkbox).text.toString())

        // add: name, phone, region from the picker, detail
        activity.findViewById<View>(R.id.button).performClick()
        val add = form(activity)
        assertEquals("添加收货地址", add.findViewById<TextView>(R.id.tv_title).text.toString())
        add.type(R.id.et_name, "张三")
        add.type(R.id.et_phone, "13912345678")
        pickRegion(add, "江西省", "赣州市", "章贡区")
        // The picker's region is shown joined with spaces.
        assertEquals("江西省 赣州市 章贡区", add.findViewById<TextView>(R.id.tv_area).text.toString())
        add.type(R.id.et_address, "科技园1号")
        add.findViewById<View>(R.id.button).performClick()
        waitUntil { runCatching { list.rowWith("张三") }.isSuccess }
        val added = server.db.addresses.values.single { it.fields["userName"] == "张三" }
        // The backend got exactly these six fields from the form.
        assertEquals(mapOf("userName" to "张三", "phone" to "13912345678", "province" to "江西省", "city" to "赣州市", "area" to "章贡区",
            "address" to "科技园1号"), added.fields)
        // The row joins region and detail with no spaces.
        assertEquals("江西省赣州市章贡区科技园1号", list.rowWith("张三").findViewById<TextView>(R.id.tv_address).text.toString())
        assertEquals("设为默认", list.rowWith("张三").findViewById<TextView>(R.id.checkbox).text.toString())

        // edit: the form comes filled in
        list.rowWith("张三").findViewById<View>(R.id.tv_edit).performClick()
        val edit = form(activity)
        assertEquals("科技园1号", edit.findViewById<EditText>(R.id.et_address).text.toString())
        edit.type(R.id.et_name, "张三丰")
        edit.findViewById<View>(R.id.button).performClick()
        waitUntil { runCatching { list.rowWith("张三丰") }.isSuccess }
        // The stored entry found after adding now holds the new name.
        assertEquals("张三丰", added.fields["userName"])

        // set default: one default only
        list.rowWith("张三丰").findViewById<CheckBox>(R.id.checkbox).performClick()
        // Both flags are checked at once: the new default is set and the old one cleared, so there
        // is one default.
        waitUntil { added.isDefault && !server.db.addresses.getValue(home).isDefault }
        waitUntil { list.rowWith("张三丰").findViewById<TextView>(R.id.checkbox).text.toString() == "默认" }
        assertEquals("设为默认", list.rowWith("李四").findViewById<TextView>(R.id.checkbox).text.toString())

        // delete after the confirm popup
        list.rowWith("李四").findViewById<View>(R.id.iv_delete).performClick()
        // The delete icon only opens the confirm popup; nothing is removed until its button is
        // clicked.
        assertTrue(home in server.db.addresses)
        content(activity).withText("确定")!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "删除成功" }
        assertFalse(home in server.db.addresses)
        waitUntil { runCatching { list.rowWith("李四") }.isFailure }

        // pick for an order: the confirm screen's address opens the list in choose mode
        val confirm = Robolectric.buildActivity(ConfirmOrderActivity::class.java).setup().get()
        // The order screen shows its address in the adapter's header layout, whose name view opens
        // the list in choose mode.
        val header = (confirm.findViewById<RecyclerView>(R.id.recyclerView).adapter as BaseQuickAdapter<*, *>).headerLayout!!
        header.findViewById<View>(R.id.tv_name).performClick()
        val choose = Robolectric.buildActivity(AddressListActivity::class.java, shadowOf(confirm).nextStartedActivity).setup().get()
        val chooseList = choose.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { runCatching { chooseList.rowWith("张三丰") }.isSuccess }
        chooseList.rowWith("张三丰").performClick()
        // Clicking a row in choose mode finishes the list and fills the order header with that
        // address.
        assertTrue(choose.isFinishing)
        assertEquals("张三丰", header.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("江西省赣州市章贡区科技园1号", header.findViewById<TextView>(R.id.tv_detail).text.toString())
    }

    @Test
    fun addressFormNeedsNamePhoneRegionAndDetail() {
        logIn(server)
        val activity = Robolectric.buildActivity(AddressListActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.button).performClick()
        val form = form(activity)
        val save = form.findViewById<Button>(R.id.button)
        form.type(R.id.et_phone, "13912345678")
        // Typing the phone with no name puts the error on the name field right away.
        assertEquals("请输入收货人姓名", form.findViewById<EditText>(R.id.et_name).error)
        assertFalse(save.isEnabled)
        form.type(R.id.et_name, "张三")
        assertFalse(save.isEnabled) // no region
        pickRegion(form, "广东省", "广州市", "天河区")
        assertFalse(save.isEnabled) // no detail
        form.type(R.id.et_address, "体育西路2号")
        assertTrue(save.isEnabled)
        // Clearing the detail disables save again: the button follows the current field contents,
        // not a past valid state.
        form.type(R.id.et_address, "")
        assertFalse(save.isEnabled)
        form.type(R.id.et_address, "体育西路2号")
        form.type(R.id.et_phone, "")
        // Emptying the phone puts its own error on that field and disables save.
        assertEquals("请输入收货人手机号", form.findViewById<EditText>(R.id.et_phone).error)
        assertFalse(save.isEnabled)
    }
}
