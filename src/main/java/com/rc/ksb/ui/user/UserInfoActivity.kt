/*
 * Shows and edits the signed-in user's profile: avatar, nickname, gender and area. onResume fills
 * the rows from UserManager, and each row click opens a picker or dialog. Gender and nickname are
 * written to UserManager and the label at once, then sent through UserCenterViewModel.modifyInfo.
 * Area is only stored locally. A new avatar takes two steps: the gallery result goes to
 * uploadAvatar, and the avatarResult observer stores and shows the returned URL, then sends the
 * relative path through modifyInfo. modifyResult only logs success or toasts failure.
 */
package com.rc.ksb.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.collection.ArrayMap
import androidx.lifecycle.ViewModelProviders

import com.lljjcoder.Interface.OnCityItemClickListener
import com.lljjcoder.bean.CityBean
import com.lljjcoder.bean.DistrictBean
import com.lljjcoder.bean.ProvinceBean
import com.lljjcoder.style.cityjd.JDCityConfig
import com.lljjcoder.style.cityjd.JDCityPicker
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.rc.common.base.BaseActivity
import com.rc.common.bean.Result
import com.rc.ksb.R
import com.rc.ksb.factory.ViewModelFactory
import com.rc.ksb.ui.user.widget.ChooseGenderView
import com.rc.ksb.ui.user.widget.EditNicknameView

import kotlinx.android.synthetic.main.activity_user_info.*

import org.json.JSONObject

import com.bumptech.glide.Glide
import unnamed.Logger
import unnamed.PhotoPicker
import com.lxj.xpopup.XPopup
import unnamed.StatusBarUtils2
import unnamed.UserManager

/**
 * @description 编辑用户信息
 */
class UserInfoActivity : BaseActivity(), View.OnClickListener {
    /**
     * Assigned in onCreate before initViews, because bindObservers reads it to register observers.
     */
    private lateinit var viewModel: UserCenterViewModel

    /**
     * 监听VM中数据变化,并自动根据数据状态更新UI
     */
    private fun bindObservers() {
        // The upload reply is JSON. img_url is stored as the local avatar and loaded into the
        // image view. relative_path is what the profile update sends to the server.
        viewModel.avatarResult.observe(this, { result ->
            if (result is Result.Success) {
                val jsonObject = JSONObject(result.data)
                val relativePath = jsonObject.optString("relative_path")
                val domainPath = jsonObject.optString("img_url")
                UserManager.getInstance().put("avatar", domainPath)
                Logger.log(result.data)
                //显示头像
                Glide.with(this)
                    .load(domainPath)
                    .error(R.drawable.ic_vector_drawable_image_error)
                    .centerCrop()
                    .into(iv_image)
                //上传服务器更新信息
                val infoParam = ArrayMap<String, Any>()
                infoParam["avatar"] = relativePath
                // This second request's reply arrives in the modifyResult observer below, not
                // here.
                viewModel.modifyInfo(infoParam)
            }

            if (result is Result.Failure) {
                this@UserInfoActivity.showToast(result.msg)
            }
        })
        // Shared by the avatar, gender and nickname updates, because all three call modifyInfo.
        // Local values were already changed before the request, so a failure only shows its
        // message and nothing is rolled back.
        viewModel.modifyResult.observe(this, { result ->
            if (result is Result.Success) {
                Logger.log(result.data)

            }

            if (result is Result.Failure) {
                this@UserInfoActivity.showToast(result.msg)
            }
        })
    }

    private fun initViews() {
        this.ll_image.setOnClickListener(this)
        this.ll_area.setOnClickListener(this)
        this.ll_gender.setOnClickListener(this)
        this.ll_nickname.setOnClickListener(this)
        id_toolbar.setNavigationOnClickListener { this.finish() }
        StatusBarUtils2.initToolbar(this, "个人信息", id_toolbar)
        // Observers use this Activity as lifecycle owner, so they get results only while it is at
        // least started and are removed when it is destroyed.
        this.bindObservers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, and request codes other than CHOOSE_REQUEST, are ignored.
        if (resultCode == Activity.RESULT_OK) when (requestCode) {
            PictureConfig.CHOOSE_REQUEST -> {
                // 图片选择结果回调
                val selectList: List<LocalMedia> = PictureSelector.obtainMultipleResult(data)
                // The gallery opens in single-selection mode, so the picked image is at index 0.
                // compressPath is read because compression is turned on when the gallery is
                // opened.
                viewModel.uploadAvatar(selectList[0].compressPath)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_gender -> { //修改性别
                val popupBuilder = XPopup.Builder(this)
                popupBuilder.dismissOnTouchOutside(true)
                val genderView = ChooseGenderView(this)
                // The dialog passes the chosen gender as the view's tag. The label and UserManager
                // are updated before the server call.
                genderView.setOnConfirmListener { view ->
                    val gender = view.tag.toString()
                    this.tv_gender.text = gender
                    UserManager.getInstance().put("gender", gender)


                    val infoParam = ArrayMap<String, Any>()
                    // The tag "男" sends sex=1. Any other tag, for example "女", sends sex=2.
                    if (gender == "男") {
                        infoParam["sex"] = 1
                    } else {
                        infoParam["sex"] = 2
                    }
                    viewModel.modifyInfo(infoParam)


                    Logger.log(gender)
                }
                popupBuilder.asCustom(genderView)
                genderView.show()
            }
            R.id.ll_nickname -> { //修改昵称
                // The stored nickname prefills the editor. The dialog opens the soft keyboard by
                // itself.
                val nickname = UserManager.getInstance().getString("nickname")
                val popupBuilder = XPopup.Builder(this)
                popupBuilder.autoOpenSoftInput(true)
                val editNicknameView = EditNicknameView(this)
                editNicknameView.setNickname(nickname)
                // The edited name comes back as the view's tag, and it is shown, stored and sent
                // in that order.
                editNicknameView.setOnSaveListener { view ->
                    val nickname = view.tag.toString()
                    this.tv_name.text = nickname
                    UserManager.getInstance().put("nickname", nickname)


                    val infoParam = ArrayMap<String, Any>()
                    infoParam["nickname"] = nickname
                    viewModel.modifyInfo(infoParam)

                }
                popupBuilder.asCustom(editNicknameView)
                editNicknameView.show()
            }
            // Unlike the other rows, the chosen area is only written to the label and UserManager.
            // No modifyInfo request is made here.
            R.id.ll_area -> { //修改地区
                val cityPicker = JDCityPicker()
                val cityConfig = JDCityConfig.Builder().build()
                cityConfig.setShowType(JDCityConfig.ShowType.PRO_CITY_DIS)
                cityPicker.init(this)
                cityPicker.setConfig(cityConfig)
                cityPicker.setOnCityItemClickListener(object : OnCityItemClickListener() {
                    override fun onSelected(
                        province: ProvinceBean,
                        city: CityBean,
                        district: DistrictBean
                    ) {
                        // The three names are joined by single spaces: province "A", city "B" and
                        // district "C" give "A B C". That exact text is what gets stored under
                        // "area".
                        this@UserInfoActivity.tv_area.text =
                            "${province.name} ${city.name} ${district.name}"
                        UserManager.getInstance().put("area", this@UserInfoActivity.tv_area.text.toString())
                    }

                    override fun onCancel() {
                    }
                })
                cityPicker.showCityPicker()
            }
            // Opens the image gallery with camera, crop and compression turned on. The chosen
            // image returns through onActivityResult under CHOOSE_REQUEST.
            R.id.ll_image -> { //修改头像
                // 进入相册
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .theme(R.style.picture_white_style)
                    .selectionMode(PictureConfig.SINGLE)
                    .imageSpanCount(4)
                    .previewImage(true)
                    .isCamera(true)
                    .isZoomAnim(true)
                    .compress(true)
                    .enableCrop(true)
                    .circleDimmedLayer(true)
                    .synOrAsy(true)
                    .imageEngine(PhotoPicker.GlideEngine)
                    .freeStyleCropEnabled(true)
                    .minimumCompressSize(100)
                    .forResult(PictureConfig.CHOOSE_REQUEST)

            }
            else -> {

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        // The factory builds the ViewModel with its repository. ViewModelProviders returns the
        // same instance across configuration changes, so pending results survive rotation.
        this.viewModel = ViewModelProviders.of(this, ViewModelFactory()).get(
            UserCenterViewModel::class.java
        )
        this.initViews()


    }

    /**
     * Reloads every row from UserManager on each resume, so values stored by the handlers above
     * show again after returning to this screen. Missing keys fall back to an empty string, and a
     * failed avatar load shows the default user image.
     */
    override fun onResume() {
        super.onResume()
        tv_area.text = UserManager.getInstance().getString("area","")
        tv_name.text = UserManager.getInstance().getString("nickname","")
        tv_gender.text = UserManager.getInstance().getString("gender","")
        val avatarImageUrl = UserManager.getInstance().getString("avatar","")
        Glide.with(this)
            .load(avatarImageUrl)
            .error(R.drawable.ic_user_default_image)
            .centerCrop()
            .placeholder(R.drawable.ic_user_default_image)
            .into(iv_image)

    }
}
