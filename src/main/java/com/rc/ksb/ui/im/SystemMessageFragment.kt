/*
 * Lists system messages that MessageViewModel loads as a JSON string. onCreateView gets the
 * ViewModel, and onViewCreated then builds the RecyclerView with MsgAdapter and a divider. It
 * starts a load and observes the result. On success the JSON is parsed into SystemMsg items and
 * replaces the adapter's data. On failure the message is shown as a toast.
 */
package com.rc.ksb.ui.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rc.common.base.BaseFragment
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.bean.SystemMsg
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.im.adapter.MsgAdapter
import unnamed.Logger

class SystemMessageFragment: BaseFragment() {



    private lateinit var viewModel: MessageViewModel

    private lateinit var adapter: MsgAdapter

    private fun setupViews() {
        adapter = MsgAdapter()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
        }
        val divider = DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
        // Both !! assertions throw if the fragment has no context or if the drawable cannot be
        // resolved.
        divider.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.lib_shape_line_divider_transparent_1)!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(divider)

        // Loading before observing still works because a MediatorLiveData only starts observing
        // its sources once it has an active observer, and that happens after observeMessages
        // registers one.
        viewModel.loadMessages()
        observeMessages()

    }

    private fun observeMessages() {
        viewModel.result.observe(this, Observer{
            when(it) {
                is Result.Success -> {
                    Logger.log(it.data)
                    // The payload must be a JSON array; the TypeToken subclass keeps the generic
                    // element type SystemMsg, which would otherwise be erased, so Gson builds
                    // SystemMsg objects.
                    Gson().fromJson<List<SystemMsg>>(it.data, SystemMsgListType().type).run {
                        adapter.setNewData(this as MutableList<Any>)
                        adapter.setEmptyView(R.layout.lib_layout_empty_view)
                    }
                }
                is Result.Failure -> {
                    showToast(it.msg)
                }
                else -> {}
            }
        })
    }

    // Gson type token for a list of system messages
    class SystemMsgListType: TypeToken<List<SystemMsg>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        /**
         * The ViewModel is created here, before onViewCreated, because setupViews calls it right
         * away.
         */
        viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(MessageViewModel::class.java)
        return inflater.inflate(R.layout.fragment_system_message, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()

    }



    override fun onDestroyView() {
        super.onDestroyView()
    }


}
