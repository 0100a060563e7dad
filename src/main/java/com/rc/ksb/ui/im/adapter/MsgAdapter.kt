/*
 * Shows a mixed list of JMessage conversations and SystemMsg beans in one RecyclerView.
 * getItemType picks each row's provider from the runtime class of its item.
 */
package com.rc.ksb.ui.im.adapter

import cn.jpush.im.android.api.model.Conversation
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.rc.ksb.bean.SystemMsg
import unnamed.ConversationListProvider
import unnamed.SystemMessageProvider
import unnamed.TitleMessageProvider

class MsgAdapter: BaseProviderMultiAdapter<Any>() {
    companion object {
        private const val PLAIN = 0
        private const val CONVERSATION = 1

        private const val SYSTEM_MSG = 2

    }

    init {
        addItemProvider(ConversationListProvider())
        addItemProvider(TitleMessageProvider())
        addItemProvider(SystemMessageProvider())


    }

    /**
     * A Conversation gets 1 and a SystemMsg gets 2. Any other object gets PLAIN (0) and is drawn
     * by whichever provider declares that item type.
     */
    override fun getItemType(data: List<Any>, position: Int): Int {
        return when (data[position]) {

            is Conversation -> CONVERSATION

            is SystemMsg -> SYSTEM_MSG

            else -> PLAIN
        }


    }




}
