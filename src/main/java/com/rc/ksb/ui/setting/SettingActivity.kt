/*
 * Settings screen that shows the stored user's name and avatar and the app version, sends taps on
 * its rows to other screens, logs out, offers to dial the support line after a confirmation, and
 * runs a share flow. Sharing starts with a tap on the share row, which calls
 * SettingViewModel.loadMiniCode. The result comes back through miniCodeLiveData to
 * observeShareImage, which downloads the returned image to a file and opens ShareView with it. The
 * loading popup is shown on the tap and dismissed in every result branch; on success it stays
 * until the download ends. Views are looked up once and then kept by findCachedView.
 */
package com.rc.ksb.ui.setting

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.collection.ArrayMap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import cn.jpush.im.android.api.JMessageClient

import com.lxj.xpopup.impl.LoadingPopupView
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.common.widget.NiceImageView
import com.rc.ksb.R
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.account.AccountActivity
import com.rc.ksb.ui.account.AccountSafeActivity
import com.rc.ksb.ui.setting.widget.ShareView
import com.rc.ksb.ui.user.UserInfoActivity

import java.io.File

import org.json.JSONObject

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.lxj.xpopup.interfaces.OnConfirmListener
import unnamed.UserManager
import com.bumptech.glide.Glide
import unnamed.StatusBarUtils2
import unnamed.UserManager2
import com.lxj.xpopup.XPopup
import unnamed.CacheManager

class SettingActivity : BaseActivity(), View.OnClickListener {

    /**
     * Obtained in onCreate through ViewModelFactory, so it outlives configuration changes the way
     * any ViewModel does. It holds the share request's LiveData.
     */
    private lateinit var viewModel: SettingViewModel

    /**
     * Created in onCreate before initViews. The share row shows it, and observeShareImage
     * dismisses it on each outcome.
     */
    private lateinit var loadingView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        viewModel = ViewModelProviders.of(this, ViewModelFactory())
            .get(SettingViewModel::class.java)
        loadingView = XPopup.Builder(this).asLoading()
        initViews()
    }

    /**
     * Runs on every return to the screen, so the name, avatar, version and logout visibility are
     * read again from the stored values each time, not only once in onCreate.
     */
    override fun onResume() {
        super.onResume()
        val nickName = UserManager.getInstance().getString("nickname", "")
        val avatar = UserManager.getInstance().getString("avatar", "")
        // Error and placeholder are both the default image, so that image shows while loading and
        // whenever the avatar cannot be loaded.
        Glide.with(this)
            .load(avatar)
            .error(R.drawable.ic_user_default_image)
            .placeholder(R.drawable.ic_user_default_image)
            .centerCrop()
            .into(findCachedView<NiceImageView>(R.id.iv_image))
        findCachedView<TextView>(R.id.tv_name).text = nickName
        // The version name gets a prefix: for example, version name 1.2.0 is shown as 版本v1.2.0.
        findCachedView<TextView>(R.id.tv_version).text = "版本v${UserManager2.getVersionName(this)}"
        // The logout button appears only while a user is logged in. GONE also removes its space
        // from the layout.
        if (UserManager2.isLoggedIn()) {
            findCachedView<Button>(R.id.btn_logout).visibility = View.VISIBLE
        } else {
            findCachedView<Button>(R.id.btn_logout).visibility = View.GONE
        }
    }

    private fun initViews() {
        findCachedView<Toolbar>(R.id.id_toolbar).setNavigationOnClickListener { finish() }
        StatusBarUtils2.initToolbar(this, "设置", findCachedView<Toolbar>(R.id.id_toolbar))
        // Every row and the logout button report to this activity's onClick, which branches on the
        // view id.
        findCachedView<LinearLayout>(R.id.ll_user).setOnClickListener(this)
        findCachedView<LinearLayout>(R.id.ll_push).setOnClickListener(this)
        findCachedView<LinearLayout>(R.id.ll_safe).setOnClickListener(this)
        findCachedView<LinearLayout>(R.id.ll_about).setOnClickListener(this)
        findCachedView<LinearLayout>(R.id.ll_share).setOnClickListener(this)
        findCachedView<LinearLayout>(R.id.ll_feedback).setOnClickListener(this)
        findCachedView<Button>(R.id.btn_logout).setOnClickListener(this)
        findCachedView<LinearLayout>(R.id.ll_agreement).setOnClickListener(this)
        findCachedView<LinearLayout>(R.id.ll_customer).setOnClickListener(this)
        // Registers the share observer once, bound to this activity's lifecycle, so results arrive
        // only while the screen is started.
        observeShareImage()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_user -> startActivity(Intent(this, UserInfoActivity::class.java))
            R.id.ll_safe -> startActivity(Intent(this, AccountSafeActivity::class.java))
            R.id.ll_feedback -> startActivity(Intent(this, FeedbackActivity::class.java))
            // Logout clears the local cache and the stored user. It then deletes each chat
            // conversation by its target id, skipping this step when the list is null, and opens
            // the account screen.
            R.id.btn_logout -> {
                CacheManager.get(cacheDir).clear()
                UserManager.getInstance().logout()
                val list = JMessageClient.getConversationList()
                if (list != null) {
                    for (item in list) {
                        JMessageClient.deleteSingleConversation(item.targetId)
                    }
                }
                startActivity(Intent(this, AccountActivity::class.java))
            }
            R.id.ll_agreement -> startActivity(Intent(this, AgreementActivity::class.java))
            // Asks for confirmation first. ACTION_DIAL only opens the dialer with the number
            // filled in, so no call is placed until the user presses call.
            R.id.ll_customer -> {
                XPopup.Builder(this).asConfirm("提示", "您确定拨打客服电话吗？",
                    object : OnConfirmListener {
                        override fun onConfirm() {
                            val intent = Intent()
                            intent.action = Intent.ACTION_DIAL
                            intent.data = Uri.parse("tel:13000000000")
                            startActivity(intent)
                        }
                    }).show()
            }
            // Starts the share flow. Loading shows here, and the result arrives later in
            // observeShareImage.
            R.id.ll_share -> {
                loadingView.show()
                viewModel.loadMiniCode(ArrayMap<String, Any>().apply {
                    put("id", 20)
                    put("type", 1)
                })
            }
        }
    }

    /**
     * Handles each mini code result. On success, the response's img URL is downloaded and handed
     * to ShareView. On failure, the message is shown as a toast. Any other result only dismisses
     * loading.
     */
    private fun observeShareImage() {
        viewModel.miniCodeLiveData.observe(this, Observer { result ->
            when (result) {
                is Result.Success -> {
                    // result.data must be a JSON object string; otherwise the JSONObject
                    // constructor throws JSONException.
                    val json = JSONObject(result.data)
                    val imgUrl = json.optString("img")
                    val imageRequest = Glide.with(this).asFile().also {
                        it.load(imgUrl)
                    }
                    // The image is downloaded to a File because ShareView builds its share Uri
                    // from a file. Loading stays visible until the download is ready or fails.
                    val downloadTarget = object : SimpleTarget<File>() {
                        override fun onResourceReady(
                            resource: File,
                            transition: Transition<in File>?
                        ) {
                            // Loading ends first. The downloaded file is then handed to ShareView,
                            // which turns it into the Uri it shares.
                            loadingView.dismiss()
                            val builder = XPopup.Builder(this@SettingActivity)
                            val shareView = ShareView(this@SettingActivity)
                                .setShareImage(resource)
                            // asCustom gives the builder's settings to shareView. Its return value
                            // is not kept, and shareView is shown directly.
                            builder.asCustom(shareView)
                            shareView.show()
                        }

                        // A failed download only dismisses loading, without showing any message.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            loadingView.dismiss()
                        }
                    }
                    // Starts the download into the target; Glide runs the target's callbacks on
                    // the main thread.
                    imageRequest.into(downloadTarget)
                }
                is Result.Failure -> {
                    loadingView.dismiss()
                    this.showToast(result.msg)
                }
                else -> loadingView.dismiss()
            }
        })
    }

    /**
     * Map from view id to view, created on first use and filled by findCachedView.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Calls findViewById only on the first lookup of an id and stores the result. Later calls
     * return the stored view cast to T, so each id must always be asked for with a matching type.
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
