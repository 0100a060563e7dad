/*
 * Shows the chat conversation list from JMessageClient in a RecyclerView driven by MsgAdapter.
 * onViewCreated creates the adapter and attaches it with a vertical layout manager. Both onResume
 * and onHiddenChanged, when the fragment becomes visible again, re-read the conversation list and
 * replace the adapter's data. Because adapter is lateinit, both refresh paths depend on
 * onViewCreated having run first.
 */
package com.rc.ksb.ui.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jpush.im.android.api.JMessageClient
import com.rc.common.base.BaseFragment
import com.rc.ksb.R
import com.rc.ksb.ui.im.adapter.MsgAdapter
import unnamed.Logger

class MessageListFragment: BaseFragment() {


    private lateinit var adapter: MsgAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message_list, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // The view check keeps this from touching the lateinit adapter when the fragment is
            // shown again before it has a view.
            view?.let {
                Logger.log("内容改变")
                JMessageClient.getConversationList()?.run {
                    // Conversations are passed as a list of Any so that MsgAdapter can pick the
                    // conversation row for each item by its runtime type.
                    adapter.setNewData(this as MutableList<Any>)
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // If getConversationList returns null, run is skipped and the adapter keeps whatever data
        // it last had.
        JMessageClient.getConversationList()?.run {
            adapter.setNewData(this as MutableList<Any>)
        }
        adapter.setEmptyView(R.layout.lib_layout_empty_view)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = MsgAdapter()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
