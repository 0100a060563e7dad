package unnamed

/**
 * WeChat OpenSDK settings. No real app id exists for this build: the id below is a placeholder
 * and must be replaced by the one registered on the WeChat open platform.
 */
object WxData {
    const val WEIXIN_APP_ID = "wx_ksb_placeholder_app_id"
    const val WEIXIN_SCOPE = "snsapi_userinfo"
    const val WEIXIN_STATE = "ksb_wx_login"
}
