/*
 * This is the main screen. It hosts bottom-tab navigation and, each time it comes to the front
 * with a logged-in user, uploads the push registration id, logs into the IM service and checks for
 * a newer app version. The update check runs from checkUpdate's HTTP callback to the UpdateView
 * popup, then to ApkDownloader, then to the install listener, which opens either the system
 * installer or the unknown-sources settings. EventBus registration lasts from onResume to onPause,
 * so onEvent receives String ids only while this screen is in front. Network callbacks run off the
 * main thread, so any UI work must be sent back to it.
 */
package com.rc.ksb

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import cn.jpush.android.api.JPushInterface
import cn.jpush.im.android.api.JMessageClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.rc.common.base.BaseActivity
import com.rc.ksb.bean.VersionBean
import java.io.File
import java.io.IOException
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import unnamed.ApiClient
import unnamed.ApiUrls
import unnamed.ApkDownloader
import unnamed.CacheManager
import com.lxj.xpopup.interfaces.OnConfirmListener
import unnamed.FileUriUtils
import unnamed.Logger
import unnamed.UserManager
import unnamed.UserManager2
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Call
import org.greenrobot.eventbus.Subscribe
import okhttp3.Callback
import org.greenrobot.eventbus.EventBus
import okhttp3.MediaType
import com.lxj.xpopup.XPopup

class MainActivity : BaseActivity() {

    /**
     * Asks the server for the newest version with an asynchronous GET. If the reply's version_id
     * is higher than the installed version code, it offers an update popup; all of this happens
     * inside OkHttp's callback, not in this method.
     */
    private fun checkUpdate() {
        val client = ApiClient.instance.getHttpClient()
        val requestBuilder = Request.Builder()
        requestBuilder.url("${ApiUrls.getBaseUrl()}/getNewestVersion")
        val call = client?.newCall(requestBuilder.build())
        let {
            call?.enqueue(object : Callback {
                // A network failure only prints the stack trace; the user sees nothing.
                override fun onFailure(call: Call, e: IOException) {
                    call.cancel()
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    val json = response.body()?.string() ?: throw NullPointerException()
                    Logger.log(json)
                    val jsonObject = try {
                        JSONObject(json)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return
                    }
                    // optInt returns 0 when code is missing or not numeric, so only an explicit
                    // 200 reaches the update logic.
                    val code = jsonObject.optInt("code")
                    when (code) {
                        200 -> {
                            val data = jsonObject.optString("data")
                            // data is read as a string, so a JSON null arrives as the text "null";
                            // that value and an empty one both skip the update.
                            if (!TextUtils.isEmpty(data) && !TextUtils.equals("null", data)) {
                                val versionBean = Gson().fromJson(data, VersionBean::class.java)
                                // Example: a server version_id of 12 against an installed code of
                                // 11 shows the popup; 11 against 11 shows nothing.
                                if (versionBean.version_id > UserManager2.getVersionCode(this@MainActivity)) {
                                    // Build the update popup and show it
                                    val builder = XPopup.Builder(this@MainActivity)
                                    // A touch outside cannot close the popup; only the update
                                    // button closes it, after calling the listener.
                                    builder.dismissOnTouchOutside(false)
                                    val updateView = UpdateView(this@MainActivity)
                                    updateView.setTitle(versionBean.version_name)
                                    updateView.setContent(versionBean.version_desc)
                                    updateView.setConfirmListener(object : OnConfirmListener {
                                        override fun onConfirm() {
                                            val apkDownloader = ApkDownloader(
                                                this@MainActivity, versionBean.upload_url
                                            )
                                            apkDownloader.setListener(createInstallCallback())
                                            apkDownloader.start()
                                        }
                                    })
                                    // asCustom applies the builder's settings to updateView, so it
                                    // has to run before show().
                                    builder.asCustom(updateView)
                                    // This callback runs on an OkHttp worker thread, and a popup
                                    // may only be shown from the main thread.
                                    runOnUiThread { updateView.show() }
                                }
                            }
                            // Only the code-200 branch reaches this cancel.
                            if (!call.isCanceled()) {
                                call.cancel()
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds the ApkDownloader listener that hands the saved APK to the system installer;
     * onPrepare does nothing and errors are only printed.
     */
    private fun createInstallCallback(): ApkDownloader.Listener {
        return object : ApkDownloader.Listener {
            override fun onPrepare() {
            }

            override fun onError(e: Throwable?) {
                e?.printStackTrace()
            }

            override fun onDownloaded(apkPath: String) {
                Logger.log(apkPath)
                val intent = Intent(Intent.ACTION_VIEW)
                val file = File(apkPath)
                // A missing or empty file starts no install.
                if (file.exists() && file.length() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(
                            FileUriUtils.getUri(this@MainActivity, file), "application/vnd.android.package-archive"
                        )
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Android O the app needs permission to install unknown apps.
                            // Without it the user is sent to settings and this download is not
                            // installed, so the update has to be started again after allowing it.
                            if (!packageManager.canRequestPackageInstalls()) {
                                openUnknownSourcesSettings()
                                return
                            }
                        }
                    } else {
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                        // Assigning flags replaces any earlier flags, so this branch carries only
                        // NEW_TASK.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    // startActivity runs only when some activity can handle the APK intent, which
                    // avoids ActivityNotFoundException.
                    val list = packageManager.queryIntentActivities(intent, 0)
                    if (list.size > 0) {
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * ImLoginCallback only logs the result, so a failed login is neither reported nor retried.
     */
    private fun loginIm(im: String, imPwd: String) {
        JMessageClient.login(im, imPwd, ImLoginCallback())
    }

    private fun openUnknownSourcesSettings() {
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES exists from API 26, which matches the O check around
        // its only call.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Posts {"registration_id": id} as JSON to /user/userInfo, authorised with the cached token;
     * UserInfoCallback handles the reply.
     */
    private fun uploadRegistrationId(id: String) {
        val client = ApiClient.instance.getHttpClient()
        val requestBuilder = Request.Builder()
        requestBuilder.url("${ApiUrls.getBaseUrl()}/user/userInfo")
        val map = hashMapOf<String, String>()
        map["registration_id"] = id
        Logger.log(id)
        requestBuilder.post(
            RequestBody.create(
                MediaType.parse("application/json"), Gson().toJson(map)
            )
        )
        // The token is read from the cache directory's store under the same key that onResume
        // logs.
        requestBuilder.addHeader("Authorization", CacheManager.get(cacheDir).getString("token"))
        val call = client?.newCall(requestBuilder.build())
        let {
            call?.enqueue(UserInfoCallback())
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        // Selecting a bottom tab navigates the nav host to the destination whose id matches the
        // menu item.
        NavigationUI.setupWithNavController(navView, findNavController(R.id.nav_host_fragment))
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        // Up is resolved through the nav controller's back stack, which returns false when there
        // is nothing to pop.
        return navController.navigateUp()
    }

    // Registered only while in front (as onResume registers): other screens post plain Strings too
    // (search keystrokes, the WeChat code), which must not be taken for a registration id.
    override fun onPause() {
        super.onPause()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(registrationId: String) {
        Logger.log(registrationId)
        let {
            if (UserManager2.isLoggedIn()) {
                uploadRegistrationId(registrationId)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The guard is needed because EventBus throws when the same subscriber registers twice,
        // and onResume runs on every return to this screen.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        let {
            // Every resume with a logged-in user repeats the id upload, the IM login and the
            // update check, so the update popup can appear again after each return.
            if (UserManager2.isLoggedIn()) {
                val im = UserManager.getInstance().getString("AccountIm")
                Logger.log(im)
                val imPwd = UserManager.getInstance().getString("ImPassword")
                val id = JPushInterface.getRegistrationID(this@MainActivity)
                uploadRegistrationId(id)
                // A missing IM account or password throws here, before checkUpdate runs.
                loginIm(im ?: throw NullPointerException(), imPwd ?: throw NullPointerException())
                checkUpdate()
            }
            // The token is read and logged whether or not the user is logged in.
            val token = CacheManager.get(cacheDir).getString("token")
            token?.let { Logger.log(it) }
        }
    }
}
