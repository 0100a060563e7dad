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
import org.json.JSONObject
import unnamed.ApiClient
import unnamed.ApiUrls
import unnamed.ApkDownloader
import unnamed.CacheManager
import unnamed.ConfirmListener
import unnamed.FileUriUtils
import unnamed.Logger
import unnamed.UserManager
import unnamed.UserManager2
import unnamed.a60
import unnamed.b60
import unnamed.c60
import unnamed.e50
import unnamed.ea0
import unnamed.f50
import unnamed.u90
import unnamed.v50
import unnamed.xe

class MainActivity : BaseActivity() {

    private fun checkUpdate() {
        val client = ApiClient.getClient()
        val requestBuilder = a60.a()
        requestBuilder.k("${ApiUrls.getBaseUrl()}/getNewestVersion")
        val call = client?.a(requestBuilder.b())
        let {
            call?.c(object : f50 {
                override fun onFailure(call: e50, e: IOException) {
                    call.cancel()
                    e.printStackTrace()
                }

                override fun onResponse(call: e50, response: c60) {
                    val json = response.c()?.string() ?: throw NullPointerException()
                    Logger.info(json)
                    val jsonObject = JSONObject(json)
                    val code = jsonObject.optInt("code")
                    when (code) {
                        200 -> {
                            val data = jsonObject.optString("data")
                            if (!TextUtils.isEmpty(data) && !TextUtils.equals("null", data)) {
                                val versionBean = Gson().fromJson(data, VersionBean::class.java)
                                if (versionBean.version_id > UserManager2.getVersionCode(this@MainActivity)) {
                                    // Build the update popup and show it
                                    val builder = xe.a(this@MainActivity)
                                    builder.h(false)
                                    val updateView = UpdateView(this@MainActivity)
                                    updateView.setTitle(versionBean.version_name)
                                    updateView.setContent(versionBean.version_desc)
                                    updateView.setConfirmListener(object : ConfirmListener {
                                        override fun onConfirm() {
                                            val apkDownloader = ApkDownloader(
                                                this@MainActivity, versionBean.upload_url
                                            )
                                            apkDownloader.setListener(createInstallCallback())
                                            apkDownloader.start()
                                        }
                                    })
                                    builder.c(updateView)
                                    updateView.y()
                                }
                            }
                            if (!call.isCanceled()) {
                                call.cancel()
                            }
                        }
                    }
                }
            })
        }
    }

    private fun createInstallCallback(): ApkDownloader.Listener {
        return object : ApkDownloader.Listener {
            override fun onPrepare() {
            }

            override fun onError(e: Throwable?) {
                e?.printStackTrace()
            }

            override fun onDownloaded(apkPath: String) {
                Logger.debug(apkPath)
                val intent = Intent(Intent.ACTION_VIEW)
                val file = File(apkPath)
                if (file.exists() && file.length() > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(
                            FileUriUtils.getUri(this@MainActivity, file), "application/vnd.android.package-archive"
                        )
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (!packageManager.canRequestPackageInstalls()) {
                                openUnknownSourcesSettings()
                                return
                            }
                        }
                    } else {
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    val list = packageManager.queryIntentActivities(intent, 0)
                    if (list.size > 0) {
                        startActivity(intent)
                    }
                }
            }
        }
    }

    private fun loginIm(im: String, imPwd: String) {
        JMessageClient.login(im, imPwd, ImLoginCallback())
    }

    private fun openUnknownSourcesSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun uploadRegistrationId(id: String) {
        val client = ApiClient.getClient()
        val requestBuilder = a60.a()
        requestBuilder.k("${ApiUrls.getBaseUrl()}/user/userInfo")
        val map = hashMapOf<String, String>()
        map["registration_id"] = id
        Logger.info(id)
        requestBuilder.i(
            b60.create(
                v50.c("application/json"), Gson().toJson(map)
            )
        )
        requestBuilder.e("Authorization", CacheManager.get(cacheDir).getString("token"))
        val call = client?.a(requestBuilder.b())
        let {
            call?.c(UserInfoCallback())
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        NavigationUI.setupWithNavController(navView, findNavController(R.id.nav_host_fragment))
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        return navController.navigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (u90.c().j(this)) {
            u90.c().s(this)
        }
    }

    @ea0(threadMode = ThreadMode.MAIN)
    fun onEvent(registrationId: String) {
        Logger.info(registrationId)
        let {
            if (UserManager2.isLoggedIn()) {
                uploadRegistrationId(registrationId)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!u90.c().j(this)) {
            u90.c().q(this)
        }
        let {
            if (UserManager2.isLoggedIn()) {
                val im = UserManager.getInstance().getString("AccountIm")
                Logger.debug(im)
                val imPwd = UserManager.getInstance().getString("ImPassword")
                val id = JPushInterface.getRegistrationID(this@MainActivity)
                uploadRegistrationId(id)
                loginIm(im ?: throw NullPointerException(), imPwd ?: throw NullPointerException())
                checkUpdate()
            }
            val token = CacheManager.get(cacheDir).getString("token")
            token?.let { Logger.info(it) }
        }
    }
}
