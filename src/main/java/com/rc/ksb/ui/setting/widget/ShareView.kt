/*
 * Bottom popup that offers to share one image file to three specific apps, or to copy a fixed link
 * to the clipboard. The caller passes the file to setShareImage before showing the popup. The file
 * becomes a Uri kept in shareUri, which every app share option sends. XPopup inflates the layout
 * from getImplLayoutId and then calls onCreate, where the options are wired to onClick, which
 * branches on the view id.
 */
package com.rc.ksb.ui.setting.widget

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.lxj.xpopup.core.BottomPopupView
import com.rc.ksb.R

import java.io.File

import unnamed.FileUriUtils
import unnamed.AppInstallUtils
import unnamed.ShareUtil

class ShareView(context: Context) : BottomPopupView(context), View.OnClickListener {

    /**
     * Null until setShareImage is called.
     */
    private var shareUri: Uri? = null

    /**
     * Text copied by the fourth option. No app share uses it.
     */
    private var shareLink = "www.baidu.com"

    fun setShareImage(file: File): ShareView {
        // Returns this so the call can be chained right after the constructor.
        shareUri = FileUriUtils.getUri(context, file)
        return this
    }

    override fun onCreate() {
        super.onCreate()
        findCachedView<TextView>(R.id.tv_01).setOnClickListener(this)
        findCachedView<TextView>(R.id.tv_02).setOnClickListener(this)
        findCachedView<TextView>(R.id.tv_03).setOnClickListener(this)
        findCachedView<TextView>(R.id.tv_04).setOnClickListener(this)
        findCachedView<ImageView>(R.id.iv_cancel).setOnClickListener(this)
    }

    override fun getImplLayoutId(): Int {
        return R.layout.view_popup_share
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_cancel -> {
                dismiss()
            }
            R.id.tv_01 -> {
                if (AppInstallUtils.isWeChatInstalled(context)) {
                    // context is cast to Activity, so the popup must be built with an Activity
                    // context, as SettingActivity does.
                    ShareUtil.Builder(context as Activity).apply {
                        setContentType("image/*")
                        // Only this option turns the chooser off; the other two keep ShareUtil's
                        // default.
                        setUseChooser(false)
                        setComponent("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
                        setShareFileUri(shareUri)
                    }.build().share()
                } else {
                    Toast.makeText(context, "您还未安装微信", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.tv_02 -> {
                if (AppInstallUtils.isQQInstalled(context)) {
                    //设置指定应用分享
                    ShareUtil.Builder(context as Activity).apply {
                        setContentType("image/*")
                        setShareFileUri(shareUri)
                        setComponent("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
                    }.build().share()
                } else {
                    Toast.makeText(context, "您还未安装QQ", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.tv_03 -> {
                if (AppInstallUtils.isAppInstalled(context, "com.qzone")) {
                    //设置指定应用分享
                    ShareUtil.Builder(context as Activity).apply {
                        setContentType("image/*")
                        setShareFileUri(shareUri)
                        setComponent("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity")
                    }.build().share()
                } else {
                    Toast.makeText(context, "您还未安装QQ空间", Toast.LENGTH_SHORT).show()
                }
            }
            // Copies shareLink as plain text under the label Label; this option does not use
            // shareUri.
            R.id.tv_04 -> {
                val clip = ClipData.newPlainText("Label", shareLink)
                val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                manager.setPrimaryClip(clip)
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Same id-to-view cache as the activity's, but the lookup searches this popup's own views.
     */
    private fun <T : View> findCachedView(id: Int): T {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        val view = (viewCache as HashMap<Int, View>)[id]
        return if (view == null) {
            val found = findViewById<T>(id)
            (viewCache as HashMap<Int, View>)[id] = found
            found
        } else {
            view as T
        }
    }
}
