// Stand-in for JCore's cn.jiguang.dy.Protocol (the Jiguang core SDK is not available here): only the
// static application Context the app reads (unnamed/ConversationListProvider). JPushInterface.init sets it.
package cn.jiguang.dy;

import android.content.Context;

public class Protocol {
    public static Context mContext;
}
