/*
 * Hosts two message tabs, a message list and system messages, in one container and switches
 * between them by hiding and showing fragments. initView shows the first tab. Clicking a tab title
 * restyles both titles and calls switchFragment. switchFragment hides every fragment the manager
 * holds, adds the chosen one under its class name the first time and shows it, so both fragments
 * stay alive once added.
 */
package com.rc.ksb.ui.im

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.rc.common.base.BaseActivity
import com.rc.common.base.BaseFragment
import com.rc.ksb.R

import kotlinx.android.synthetic.main.activity_message.*

class MessageActivity : BaseActivity(), View.OnClickListener {
    // Both tabs are built once per activity: index 0 is the message list, index 1 is system
    // messages. A recreated activity takes back the tabs its fragment manager restored.
    private val fragments by lazy {
        arrayListOf(
            supportFragmentManager.findFragmentByTag(MessageListFragment::class.java.simpleName) as BaseFragment? ?: MessageListFragment(),
            supportFragmentManager.findFragmentByTag(SystemMessageFragment::class.java.simpleName) as BaseFragment? ?: SystemMessageFragment())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        initView()
    }

    override fun onResume() {
        super.onResume()
        // The first tab's onResume is called by hand each time the activity resumes, even when the
        // second tab is showing.
        fragments[0].onResume()
    }

    private fun initView() {
        iv_back.setOnClickListener {
            finish()
        }
        tv_01.setOnClickListener(this)
        tv_02.setOnClickListener(this)

        switchFragment(fragments[0])
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_01 -> {
                // The chosen title gets the main color at 18sp, and the other turns gray at 14sp.
                tv_01.setTextColor(ContextCompat.getColor(this, R.color.main_color))
                tv_01.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                tv_02.setTextColor(Color.parseColor("#666666"))
                tv_02.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                switchFragment(fragments[0])
            }
            R.id.tv_02 -> {
                tv_02.setTextColor(ContextCompat.getColor(this, R.color.main_color))
                tv_02.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                tv_01.setTextColor(Color.parseColor("#666666"))
                tv_01.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                switchFragment(fragments[1])
            }
        }
    }

    private fun switchFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        val addedFragments = supportFragmentManager.fragments

        addedFragments.forEach {
            transaction.hide(it)
        }

        if (fragment.isAdded) {
            transaction.show(fragment)
        } else {
            // The tag is the class simple name, which the fragments property looks up after the
            // activity is recreated.
            transaction.add(R.id.id_container, fragment, fragment.javaClass.simpleName)
        }

        // show runs on both paths, and one commit makes the hides and the add or show take effect
        // together.
        transaction.show(fragment).commit()
    }
}
