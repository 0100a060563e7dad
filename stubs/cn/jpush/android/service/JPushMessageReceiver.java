// Stand-in for JPush's cn.jpush.android.service.JPushMessageReceiver (push service not available here).
// Declared in the manifest with action JPushInterface.ACTION_RECEIVE_MESSAGE; the broadcast that
// JPushInterface.init sends reaches onRegister.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onRegister(context, intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID));
    }

    public abstract void onRegister(Context context, String registrationId);

    public abstract void onMessage(Context context, CustomMessage customMessage);

    public abstract void onNotifyMessageArrived(Context context, NotificationMessage message);

    public abstract void onNotifyMessageOpened(Context context, NotificationMessage message);
}
