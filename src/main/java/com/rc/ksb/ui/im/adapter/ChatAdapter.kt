/*
 * Renders a chat as a multi-type list of JMessage Message items. Each row type is served by one
 * registered item provider. getItemType maps each message's content type and direction onto one of
 * the integer type codes. Any content it does not handle, or a missing content type, falls back to
 * the plain row.
 */
package com.rc.ksb.ui.im.adapter

import cn.jpush.im.android.api.enums.ContentType
import cn.jpush.im.android.api.enums.MessageDirect
import cn.jpush.im.android.api.model.Message
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import unnamed.ChatPlainProvider
import unnamed.ChatReceiveImageProvider
import unnamed.ChatReceiveTextProvider
import unnamed.ChatReceiveVoiceProvider
import unnamed.ChatSendTextProvider
import unnamed.ChatVoiceProvider
import unnamed.ImageSendItemProvider

class ChatAdapter: BaseProviderMultiAdapter<Message>(mutableListOf()) {

    companion object {
        /**
         * Each value must equal the itemType of one registered provider; PLAIN's is an empty row.
         */
        private const val PLAIN = 0
        private const val SEND_TEXT = 1
        private const val RECEIVE_TEXT = 2
        private const val SEND_IMAGE = 3
        private const val RECEIVE_IMAGE = 4
        /**
         * Voice uses 9 and 10 rather than the next free numbers, so the two voice providers must
         * declare exactly these values.
         */
        private const val SEND_VOICE = 9
        private const val RECEIVE_VOICE = 10

    }

    init {
        addItemProvider(ChatPlainProvider())
        addItemProvider(ChatSendTextProvider())
        addItemProvider(ChatReceiveTextProvider())
        addItemProvider(ImageSendItemProvider())
        addItemProvider(ChatReceiveImageProvider())
        addItemProvider(ChatVoiceProvider())
        addItemProvider(ChatReceiveVoiceProvider())
    }

    /**
     * For example, an image message whose direct is receive gives RECEIVE_IMAGE (4), and the same
     * message sent from this side gives SEND_IMAGE (3). Any direction other than receive counts as
     * sent.
     */
    override fun getItemType(data: List<Message>, position: Int): Int {
        val message = data[position]
        message.contentType?.let {
            return when (it) {
                ContentType.text -> {
                    if (message.direct == MessageDirect.receive) {
                        RECEIVE_TEXT
                    } else {
                        SEND_TEXT
                    }
                }
                ContentType.image -> {
                    if (message.direct == MessageDirect.receive) {
                        RECEIVE_IMAGE
                    } else {
                        SEND_IMAGE
                    }
                }
                ContentType.voice -> {
                    if (message.direct == MessageDirect.receive) {
                        RECEIVE_VOICE
                    } else {
                        SEND_VOICE
                    }
                }
                else -> PLAIN

            }
        }
        // Reached only when contentType is null.
        return PLAIN
    }

}
