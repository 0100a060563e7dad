// Stand-in for the shop's backend: accounts (SMS codes, login, register, WeChat login, binding, cancelling),
// the user's profile and centre, and the app-wide pages (agreements, messages, feedback, version, share code).
package com.rc.stubserver

fun accountApi(server: BackendServer) {
    fun loginAnswer(db: Db, u: User) = mapOf("access_token" to db.newToken(u), "expires_in" to 7 * 24 * 3600, "token_type" to "bearer", "user" to db.userView(u))

    server.on("GET user/getTextMessage/{phone}") { r ->
        val phone = r.str("phone")
        if (!phone.matches(Regex("1\\d{10}"))) throw ApiError(400, "请您输入有效的手机号")
        mapOf("code" to (100000..999999).random().toString().also { r.db.sms[phone] = it })
    }
    server.on("POST user/login") { r ->
        r.db.checkCode(r.str("mobile"), r.str("code"))
        loginAnswer(r.db, r.db.users.values.firstOrNull { it.mobile == r.str("mobile") } ?: r.db.newUser(r.str("mobile")))
    }
    server.on("POST user/register") { r ->
        if (r.db.users.values.any { it.mobile == r.str("mobile") }) throw ApiError(400, "该手机号已注册，请直接登录")
        r.db.checkCode(r.str("mobile"), r.str("code"))
        loginAnswer(r.db, r.db.newUser(r.str("mobile")))
    }
    // the WeChat auth code stands for the WeChat account; a new one gets an account without a mobile (-> bind)
    server.on("POST user/weChatLogin") { r ->
        val code = r.str("code").ifEmpty { throw ApiError(400, "微信授权失败") }
        val u = r.db.users[r.db.socials[code]] ?: r.db.newUser(null).also { it.openId = code; it.socialiteId = r.db.next(); r.db.socials[code] = it.id }
        mapOf("token" to r.db.newToken(u), "user" to r.db.userView(u))
    }
    server.on("POST user/bindPhone") { r ->
        val me = r.me()
        r.db.checkCode(r.str("mobile"), r.str("code"))
        val owner = r.db.users.values.firstOrNull { it.mobile == r.str("mobile") }
        val u = if (owner == null) me.also { it.mobile = r.str("mobile") } else owner.also {
            // the WeChat account joins the phone's account
            it.openId = me.openId; it.socialiteId = me.socialiteId; r.db.socials[me.openId] = it.id; r.db.users.remove(me.id)
        }
        mapOf("token" to r.db.newToken(u))
    }
    server.on("POST user/modifyPhone") { r ->
        val me = r.me()
        if (r.db.users.values.any { it.mobile == r.str("mobile") && it != me }) throw ApiError(400, "该手机号已被使用")
        r.db.checkCode(r.str("mobile"), r.str("code"))
        me.mobile = r.str("mobile")
        Unit
    }
    // cancels the account, confirmed by a code sent to its phone: it and its sessions are gone, the phone may register again
    server.on("POST user/cancel") { r ->
        val me = r.me()
        if (r.str("mobile") != me.mobile) throw ApiError(400, "请输入本账号绑定的手机号")
        r.db.checkCode(r.str("mobile"), r.str("code"))
        r.db.tokens.values.removeAll { it == me.id }
        r.db.users.remove(me.id)
        Unit
    }
    server.on("GET user/userInfo") { r -> r.db.userView(r.me()) }
    server.on("POST user/userInfo") { r ->
        val me = r.me()
        r["nickname"]?.let { me.nickname = it }
        r["sex"]?.let { me.sex = r.int("sex") }
        r["avatar"]?.let { me.avatar = if (it.startsWith("http")) it else r.db.base + "/" + it }
        r["registration_id"]?.let { me.registrationId = it }
        r.db.userView(me)
    }
    server.on("POST user/uploadAvatar") { r ->
        val me = r.me()
        val f = r.files.firstOrNull { it.fileName != null } ?: throw ApiError(400, "请选择图片")
        val path = "upload/avatar${me.id}_${r.db.next()}." + f.fileName!!.substringAfterLast('.', "jpg")
        r.db.uploads[path] = f.bytes
        mapOf("relative_path" to path, "img_url" to r.db.base + "/" + path)
    }
    server.on("GET user/userCenter") { r ->
        val me = r.me()
        val db = r.db
        val mine = db.orders.values.filter { it.userId == me.id }
        mapOf("user" to db.userView(me), "collect_goods_num" to db.favs.count { it.userId == me.id && it.kind == "goods" },
            "collect_store_num" to db.favs.count { it.userId == me.id && it.kind == "store" },
            "coupon_num" to db.userCoupons.count { it.userId == me.id && it.orderId == 0 && db.enabled(it.coupon) },
            "foot_prints_num" to db.foots.count { it.userId == me.id }, "wait_pay_num" to mine.count { it.state == 10 },
            "wait_send_num" to mine.count { it.state == 20 }, "wait_receive_num" to mine.count { it.state == 25 || it.state == 30 },
            "wait_evaluate_num" to mine.count { it.state == 40 && it.evaluated == 0 })
    }
    server.on("GET userAgreement") { r -> mapOf("content" to r.db.agreements.s(r.str("type"))) }
    server.on("POST user/feedback") { r ->
        val text = r.str("content").ifBlank { throw ApiError(400, "请您填写意见") }
        r.db.feedback += Feedback(r.db.next(), r.me().id, text)
        Unit
    }
    // the user's system messages: the notices every account gets (type 1), then the shop's replies to its feedback (type 2)
    server.on("GET user/messages") { r ->
        val me = r.me()
        val all = r.db.strings("messages").map { 1 to it } + r.db.feedback.filter { it.userId == me.id && it.reply.isNotEmpty() }.map { 2 to it.reply }
        all.mapIndexed { i, (type, m) -> mapOf("id" to i + 1, "reply_content" to m, "type" to type, "current_page" to 1, "total" to all.size) }
    }
    server.on("GET getNewestVersion") { r -> r.db.version }
    // the share code (mini program code) picture of a goods (type 1, by goods or spec id) or of the app
    server.on("GET getMiniCode") { r -> mapOf("img" to r.db.img("minicode${r.int("type")}_${r.db.goodsId(r.int("id"))}-430x430")) }
}
