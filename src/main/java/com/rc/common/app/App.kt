/*
 * Application entry that installs multidex, records the attach time, starts push and IM messaging
 * on a background thread, and sets up ARouter with route indexes registered by reflection. It also
 * handles IM notification clicks by clearing the matching conversation's unread count and opening
 * the chat screen. The companion keeps the instance set in onCreate for app-wide context access.
 */
package com.rc.common.app

import android.app.Application
import android.content.Context
import android.os.Process
import androidx.multidex.MultiDex
import cn.jpush.android.api.JPushInterface
import cn.jpush.im.android.api.JMessageClient
import cn.jpush.im.android.api.enums.ConversationType
import cn.jpush.im.android.api.event.NotificationClickEvent
import cn.jpush.im.android.api.model.Conversation
import cn.jpush.im.android.api.model.Message
import cn.jpush.im.android.api.model.UserInfo
import com.rc.common.BuildConfig
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import unnamed.LogAdapter
import unnamed.Logger
import unnamed.UserManager

class App : Application() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // MultiDex is installed before anything else runs, so classes in secondary dex files can
        // load.
        MultiDex.install(this)
        // Uses the base context, because onCreate has not run yet and app is still unset.
        UserManager.preferences[base].putLong("application_attach_time", System.currentTimeMillis())
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        // Push and IM setup runs off the main thread so onCreate is not blocked, and routing setup
        // below does not wait for it.
        Thread(Runnable {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            JPushInterface.setDebugMode(true)
            JPushInterface.init(this)
            JMessageClient.init(this, true);
            JMessageClient.setNotificationFlag(7);
            // Registers this Application as a receiver so JMessageClient delivers events to its
            // onEvent method.
            JMessageClient.registerEventReceiver(this)
            Logger.setLogger(LogAdapter())
        }).start()

        // 初始化ARouter，调试模式下使用
        if (BuildConfig.BUILD_TYPE != "release") {
            ARouter.openDebug()
            ARouter.printStackTrace()
        }
        registerRoutes()
        ARouter.init(this)



    }

    /**
     * 当点击通知触发的事件
     */
    fun onEvent(event: NotificationClickEvent?) {
        if (event == null) {
            return
        }
        val msg: Message = event.message
        val userInfo: UserInfo = msg.fromUser
        val targetID = userInfo.userName
        val appKey = msg.fromAppKey
        val targetType = msg.targetType
        // Single chats are looked up by the sender's user name and app key, group chats by the
        // message's target, the group id.
        val conversation: Conversation = if(targetType== ConversationType.single) {
            JMessageClient.getSingleConversation(targetID, appKey)
        } else {
            // toLong throws NumberFormatException if the group target id is not numeric.
            JMessageClient.getGroupConversation(msg.targetID.toLong())
        }

        conversation.resetUnreadCount()

        // Both chat types pass the message's target id as account.
        ARouter.getInstance().build("/im/chat")
            .withString("account",msg.targetID)
            .navigation()


    }

    override fun onTerminate() {
        super.onTerminate()
        ARouter.getInstance().destroy()
    }

    companion object {
        /**
         * Assigned in onCreate; getAppContext throws if called before then.
         */
        lateinit var app: App

        fun getAppContext(): Context {
            return app.applicationContext
        }

        /**
         * What ARouter's Gradle plugin (arouter-register) writes into LogisticsCenter.loadRouterMap(): hands
         * the generated route indexes to ARouter before init, since scanning the dex files finds none here.
         */
        fun registerRoutes() {
            // register is reached by reflection, and getDeclaredMethod throws
            // NoSuchMethodException if LogisticsCenter has no such method.
            val register = LogisticsCenter::class.java.getDeclaredMethod("register", String::class.java)
            register.isAccessible = true
            // Each name builds one generated class name, e.g. Root$$app gives
            // com.alibaba.android.arouter.routes.ARouter$$Root$$app.
            for (index in listOf("Root\$\$app", "Providers\$\$app", "Root\$\$arouterapi", "Providers\$\$arouterapi")) {
                register.invoke(null, "com.alibaba.android.arouter.routes.ARouter\$\$$index")
            }
        }
    }

}
