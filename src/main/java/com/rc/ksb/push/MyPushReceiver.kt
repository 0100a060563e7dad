/*
 * Receives push SDK callbacks but handles only registration, by logging the registration id and
 * posting it on the default EventBus; the message and notification callbacks do nothing.
 */
package com.rc.ksb.push

import android.content.Context
import android.text.TextUtils

import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import unnamed.Logger
import org.greenrobot.eventbus.EventBus

//自定义消息接收类，继承JPushMessageReceiver
class MyPushReceiver : JPushMessageReceiver() {

    override fun onRegister(context: Context, registrationId: String?) {
        Logger.log(registrationId)
        // A null or empty id is logged but not posted, so subscribers waiting for a String event
        // only ever receive a non-empty id.
        if (!TextUtils.isEmpty(registrationId)) {
            EventBus.getDefault().post(registrationId)
        }
    }

    /**
     * 收到自定义消息回调
     */
    override fun onMessage(context: Context, customMessage: CustomMessage) {

    }


    /**
     * 收到通知消息回调
     */
    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage?) {

    }

    /**
     * 用户打开通知消息回调
     */
    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage?) {

    }
}
