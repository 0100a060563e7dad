// Stand-in for the shop's backend: home page, categories, goods (lists, detail, specs, evaluations), shops,
// coupons, collections, footprints and the search log.
package com.rc.stubserver

/**
 * Registers the catalogue, shop, collection, footprint, search and coupon handlers on the server,
 * each reading and changing the one Db reached through the request. Two handlers also write state:
 * a keyword search by a signed-in user moves that keyword to the front of the user's search log,
 * and opening a goods detail creates or re-times that user's footprint. Handlers that call me()
 * use its User with no null check, while the others read the nullable user, so a guest gets false
 * flags such as is_collect and is_received. Claiming a coupon checks for an earlier claim, then
 * the time window, then the stock, and only then increments received.
 */
fun goodsApi(server: BackendServer) {
    fun classView(db: Db, c: Category) = mapOf("id" to c.id, "name" to c.name, "pic" to db.img("cat${c.id}"), "parent_id" to c.parent,
        "level" to if (c.parent == 0) 1 else 2, "sort" to c.sort, "sub" to emptyList<Any>(), "type_id" to 0)
    fun banner(db: Db, i: Int, title: String, image: String) = mapOf("id" to i, "title" to title, "image" to db.img(image), "sort" to i,
        "status" to 1, "created_at" to T0, "updated_at" to T0)
    fun bestCoupon(db: Db, g: Goods) = db.coupons.values.filter { it.shopId == g.shop.id && db.covers(it, g) && db.enabled(it) && it.received < it.total }.maxByOrNull { it.value }
    fun itemGoods(db: Db, id: Int) = db.list("item_list").first { it.i("id") == id }.getAsJsonArray("goods").map { db.goods.getValue(it.asInt) }

    server.on("GET user/index") { r ->
        val db = r.db
        mapOf("banner_list" to db.strings("banners").mapIndexed { i, t -> banner(db, i + 1, t, "banner${i + 1}-750x300") },
            "first_category" to db.categories.filter { it.parent == 0 }.map { classView(db, it) },
            "goods_special" to db.goods.values.filter { it.special }.map { g ->
                mapOf("id" to g.id, "title" to g.title, "image" to db.img("goods${g.id}-400x400"), "coupon" to bestCoupon(db, g)?.let { db.couponView(it, r.user) })
            },
            "item_list" to db.list("item_list").map { mapOf("id" to it.i("id"), "title" to it.s("title"), "type" to it.s("type"), "image" to "") },
            "newMan_coupon" to db.coupons.values.firstOrNull { c -> c.newman && db.enabled(c) && db.userCoupons.none { it.coupon == c && it.userId == r.user?.id } }
                ?.let { db.couponView(it, r.user) },
            "store_coupon" to db.shops.values.mapNotNull { sh ->
                db.coupons.values.filter { it.shopId == sh.id && db.enabled(it) && it.received < it.total }.maxByOrNull { it.value }
                    ?.let { mapOf("id" to sh.id, "store_name" to sh.name, "logo" to db.img("logo${sh.id}"), "coupon_id" to it.id, "value" to it.value) }
            })
    }
    server.on("GET categories") { r -> r.db.categories.filter { it.parent == r.int("pid") }.map { classView(r.db, it) } }
    server.on("GET user/classList") { r -> r.db.categories.filter { it.parent == 0 }.map { classView(r.db, it) } }
    server.on("GET user/storeClassList") { r -> r.db.categories.filter { c -> r.db.shops.values.any { it.classId == c.id } }.map { classView(r.db, it) } }
    server.on("GET user/indexItem/getCategories/{id}") { r ->
        itemGoods(r.db, r.int("id")).map { it.gc1 }.distinct().map { id -> classView(r.db, r.db.categories.first { it.id == id }) }
    }
    server.on("GET user/indexItem/goodsList") { r ->
        slice(r, itemGoods(r.db, r.int("indexItem_id")).filter { r.int("gc_id") == 0 || it.gc1 == r.int("gc_id") }).map { r.db.goodsItem(it) }
    }
    server.on("GET user/goodsSpecials") { r -> r.db.goods.values.filter { it.special && (r.int("gc_id") == 0 || it.gc1 == r.int("gc_id")) }.map { r.db.goodsItem(it) } }

    val goodsList = { r: Req ->
        val db = r.db
        val kw = r.str("keyword").trim()
        val coupon = db.coupons[r.int("coupon_id")]
        val found = db.goods.values.filter { g ->
            (r.int("gc_1") == 0 || g.gc1 == r.int("gc_1")) && (r.int("gc_2") == 0 || g.gc2 == r.int("gc_2")) && (r.int("store_id") == 0 || g.shop.id == r.int("store_id")) &&
                (r.int("recommond") == 0 || g.recommend) && (coupon == null || db.covers(coupon, g)) && g.title.contains(kw, true)
        }
        r.user?.takeIf { kw.isNotEmpty() }?.let { u -> db.searchLog.getOrPut(u.id) { mutableListOf() }.run { remove(kw); add(0, kw) } }
        page(r, when (r["order"]) {
            "sales_desc" -> found.sortedByDescending { it.sales }
            "price_asc" -> found.sortedBy { it.price }
            "price_desc" -> found.sortedByDescending { it.price }
            "receive_desc" -> found.sortedByDescending { it.id }
            else -> found
        }.map { db.goodsItem(it) })
    }
    server.on("GET user/goods", goodsList)
    server.on("GET user/goodsList", goodsList)
    // the detail also leaves a footprint for a signed-in user
    server.on("GET user/goods/{id}") { r ->
        val db = r.db
        val g = db.goods[r.int("id")] ?: throw ApiError(404, "商品不存在")
        r.user?.let { u -> (db.foots.firstOrNull { it.userId == u.id && it.goods == g } ?: Foot(db.next(), u.id, g).also { db.foots += it }).time = now() }
        mapOf("banner" to (1..3).map { banner(db, it, g.title, "goods${g.id}_$it-750x750") }, "goods_common" to db.goodsCommon(g),
            "goods_detail" to db.goodsItem(g) + mapOf("collect_number" to db.favs.count { it.kind == "goods" && it.targetId == g.id }, "is_collect" to db.faved(r.user, "goods", g.id)),
            "store" to db.shopInfo(g.shop),
            "spec_goods_list" to g.skus.map { mapOf("id" to it.id, "img_url" to db.img("goods${g.id}-400x400"), "price" to it.price, "spec" to it.spec, "stock" to it.stock, "title" to g.title + " " + it.specName) })
    }
    server.on("GET user/evaluateList") { r ->
        val all = r.db.evals.filter { it.goods.id == r.db.goodsId(r.int("sg_id")) }.sortedByDescending { it.id }
        val good = all.filter { it.scores >= 4 }
        val middle = all.filter { it.scores == 3 }
        val bad = all.filter { it.scores <= 2 }
        mapOf("evaluate_num" to all.size, "good_num" to good.size, "middle_num" to middle.size, "bad_num" to bad.size, "good_percent" to r.db.goodRate(all),
            "evaluate_info" to slice(r, when (r.int("type")) { 1 -> good; 2 -> middle; 3 -> bad; else -> all }).map { e ->
                mapOf("id" to e.id, "content" to e.content, "scores" to e.scores, "is_anonymous" to e.anonymous, "goods_id" to e.goods.id, "sg_id" to e.goods.id,
                    "store_id" to e.goods.shop.id, "order_id" to e.orderId, "orderItem_id" to e.itemId, "user_id" to e.userId, "goods_name" to e.goods.title,
                    "spec_name" to e.specName, "user" to mapOf("id" to e.userId, "nickname" to e.nickname, "avatar" to e.avatar), "created_at" to e.created, "updated_at" to e.created)
            })
    }

    server.on("GET user/stores") { r ->
        val db = r.db
        val found = db.shops.values.filter { sh -> (r.int("gc_id") == 0 || sh.classId == r.int("gc_id")) && (r.int("has_coupon") == 0 || db.coupons.values.any { it.shopId == sh.id && db.enabled(it) }) }
        when (r.int("order")) {
            1 -> found.sortedByDescending { sh -> db.goodsOf(sh).sumOf { it.sales } }
            2 -> found.sortedByDescending { sh -> db.goodRate(db.evals.filter { it.goods.shop == sh }) }
            else -> found
        }.map { db.shopBean(it, r.user) }
    }
    server.on("GET user/store/{id}") { r -> r.db.shopBean(r.db.shops[r.int("id")] ?: throw ApiError(404, "店铺不存在"), r.user) }

    // collections of goods and shops
    fun collect(r: Req, kind: String, id: Int, exists: Boolean) {
        val me = r.me()
        if (!exists) throw ApiError(404, "不存在")
        if (!r.db.faved(me, kind, id)) r.db.favs += Fav(me.id, kind, id)
    }
    fun uncollect(r: Req, kind: String, ids: List<Int>) = r.me().let { me -> r.db.favs.removeAll { it.userId == me.id && it.kind == kind && it.targetId in ids } }
    fun collected(r: Req, kind: String) = r.me().let { me -> r.db.favs.filter { it.userId == me.id && it.kind == kind }.reversed() }
    server.on("PATCH user/goodsCollect/{id}") { r -> r.db.goodsId(r.int("id")).let { collect(r, "goods", it, it in r.db.goods) } }
    server.on("POST user/goodsDisCollect") { r -> uncollect(r, "goods", r.ids("ids").map { r.db.goodsId(it) }) }
    server.on("GET user/goodsCollectList") { r ->
        collected(r, "goods").map { f -> r.db.goodsItem(r.db.goods.getValue(f.targetId)) + ("pivot" to mapOf("user_id" to f.userId, "sg_id" to f.targetId, "created_at" to f.created, "updated_at" to f.created)) }
    }
    server.on("PATCH user/storeCollect/{id}") { r -> collect(r, "store", r.int("id"), r.int("id") in r.db.shops) }
    server.on("POST user/storeUnCollect") { r -> uncollect(r, "store", r.ids("ids")) }
    server.on("GET user/storeCollectList") { r -> collected(r, "store").map { r.db.shopBean(r.db.shops.getValue(it.targetId), r.user) } }

    server.on("GET user/footprintList") { r ->
        val me = r.me()
        slice(r, r.db.foots.filter { it.userId == me.id }.sortedByDescending { it.time }).groupBy { it.time.take(10) }.map { (day, fs) ->
            mapOf("enter_time" to day, "info" to fs.map { f ->
                val g = f.goods
                mapOf("id" to f.id, "goods_mid_id" to g.id, "goods_commonid" to g.id, "store_id" to g.shop.id, "user_id" to me.id, "created_at" to f.time,
                    "updated_at" to f.time, "store" to mapOf("id" to g.shop.id, "store_name" to g.shop.name),
                    "sg" to mapOf("id" to g.id, "title" to g.title, "head_image" to r.db.img("goods${g.id}-400x400")), "goods_common" to mapOf("id" to g.id, "price" to money(g.price)))
            })
        }
    }
    server.on("POST user/delFootprint") { r -> r.me().let { me -> r.db.foots.removeAll { it.userId == me.id && it.id in r.ids("ids") } } }

    server.on("GET user/searchLog") { r -> r.user?.let { r.db.searchLog[it.id] }.orEmpty().map { mapOf("keyword" to it) } }
    server.on("POST user/delSearchLog") { r -> r.user?.let { r.db.searchLog.remove(it.id) }; Unit }
    server.on("GET user/searchRecommend") { r ->
        val kw = r.str("keyword").trim()
        (r.db.categories.map { it.name } + r.db.goods.values.sortedByDescending { it.sales }.map { it.title }).filter { it.contains(kw, true) }.distinct().take(10).map { mapOf("title" to it) }
    }

    // coupons: claim (once a user, while some are left and valid), lists
    server.on("PATCH user/coupon/{id}") { r ->
        val me = r.me()
        val db = r.db
        val c = db.coupons[r.int("id")] ?: throw ApiError(404, "优惠券不存在")
        when {
            db.userCoupons.any { it.coupon == c && it.userId == me.id } -> throw ApiError(400, "您已经领取过该优惠券")
            !db.enabled(c) -> throw ApiError(400, "优惠券已失效")
            c.received >= c.total -> throw ApiError(400, "优惠券已领完")
        }
        c.received++
        db.userCoupons += UserCoupon(c, me.id)
        db.couponView(c, me)
    }
    server.on("GET user/coupons") { r -> page(r, r.db.coupons.values.filter { it.shopId == r.int("store_id") && it.shopId > 0 }.map { r.db.couponView(it, r.user) }) }
    server.on("GET user/couponList") { r -> page(r, r.db.coupons.values.filter { it.shopId == 0 }.map { r.db.couponView(it, r.user) }) }
    server.on("GET user/storeCouponList") { r ->
        slice(r, r.db.coupons.values.filter { c -> c.shopId > 0 && r.db.enabled(c) && (r.int("gc_id") == 0 || r.db.shops.getValue(c.shopId).classId == r.int("gc_id")) }).map { r.db.couponView(it, r.user) }
    }
    server.on("GET user/myCoupons") { r ->
        val me = r.me()
        r.db.userCoupons.filter { it.userId == me.id }.reversed().map { uc ->
            r.db.couponView(uc.coupon, me) + mapOf("is_used" to (uc.orderId > 0), "can_use" to (uc.orderId == 0 && r.db.enabled(uc.coupon)))
        }
    }
}
