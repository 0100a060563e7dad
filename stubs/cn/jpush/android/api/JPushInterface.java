// Stand-in for JPush's cn.jpush.android.api.JPushInterface (the push service cannot be reached here).
// init gives this process one registration id and hands it, by broadcast, to the app's
// JPushMessageReceiver subclasses declared in the manifest with the action below.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.security.SecureRandom;

import cn.jiguang.dy.Protocol;

public class JPushInterface {
    /** The action a JPushMessageReceiver is declared with in the manifest. */
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";

    private static boolean debugMode;
    /** Empty until init; then the same for the whole process. */
    private static String registrationId = "";

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void init(Context context) {
        Protocol.mContext = context.getApplicationContext();
        if (registrationId.isEmpty()) registrationId = String.format("%016x", new SecureRandom().nextLong());
        if (debugMode) Log.d("JPush", "registration id " + registrationId);
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }

    public static String getRegistrationID(Context context) {
        return registrationId;
    }
}
