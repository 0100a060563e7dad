// Stand-in for the shop's backend: its in-memory data (loaded from the seed file /server/seed.json), the shapes
// it answers in (the app's beans) and the steps the shop's other parties take (payment notice, shipping, refunds).
package com.rc.stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Builds the whole stub backend state in memory from the seed resource, which is read once when Db
 * is constructed. Categories, shops, goods, SKUs, evaluations and coupons are built in declaration
 * order, because goods look up shops, and SKUs and evaluations look up goods, through getValue, so
 * a seed entry naming an unknown shop or goods throws at construction. The one counter behind
 * next() gives ids to users, spec values and footprints, so those ids never collide across kinds
 * but have gaps. The view functions rebuild the app-shaped maps from the shared lists on each
 * call. The last functions change state as outside parties would: pay moves orders from 10 to 20
 * and adds to sales, ship requires 20 and sets 30, and answerRefund steps a refund by its type and
 * the answer.
 */
fun now(pattern: String = "yyyy-MM-dd HH:mm:ss"): String = SimpleDateFormat(pattern).format(Date())
fun money(d: Double) = String.format("%.2f", d)
const val T0 = "2024-05-01 10:00:00"
fun JsonObject.s(k: String): String = get(k)?.asString ?: ""
fun JsonObject.i(k: String, def: Int = 0) = get(k)?.asInt ?: def

/** The requested page (page, pageSize; 10 a page by default) of a list. */
fun <T> slice(r: Req, list: List<T>): List<T> = r.pageSize().let { n -> list.drop((r.int("page", 1).coerceAtLeast(1) - 1) * n).take(n) }
fun Req.pageSize() = int("pageSize", 10).coerceAtLeast(1)
/** A page answer: current_page, data, from, last_page, per_page, total. */
fun page(r: Req, list: List<Any>) = mapOf("current_page" to r.int("page", 1).coerceAtLeast(1), "data" to slice(r, list),
    "from" to (r.int("page", 1).coerceAtLeast(1) - 1) * r.pageSize() + 1, "last_page" to maxOf(1, (list.size + r.pageSize() - 1) / r.pageSize()),
    "per_page" to r.pageSize(), "total" to list.size)

class User(val id: Int, var mobile: String?) {
    var nickname = if (mobile == null) "微信用户$id" else "用户" + mobile!!.takeLast(4)
    var avatar = ""
    var sex = 0
    var registrationId = ""
    var openId = ""
    var socialiteId = 0
    val imPassword = UUID.randomUUID().toString().take(8)
    val created = now()
}
class Category(val id: Int, val name: String, val parent: Int, val sort: Int)
class Shop(val id: Int, val name: String, val classId: Int, val imName: String, val address: JsonObject, val page: JsonArray?)
class Goods(val id: Int, val shop: Shop, val gc1: Int, val gc2: Int, val title: String, val price: Double, var sales: Int,
            val recommend: Boolean, val special: Boolean, val specs: List<Pair<String, List<Pair<Int, String>>>>) {
    val skus = mutableListOf<Sku>()
}
class Sku(val id: Int, val goods: Goods, val spec: String, val specName: String, val price: Double, var stock: Int)
class Eval(val id: Int, val goods: Goods, val userId: Int, val nickname: String, val avatar: String, val scores: Int, val content: String,
           val anonymous: Int, val specName: String, val orderId: Int = 0, val itemId: Int = 0) { val created = now() }
class Coupon(val id: Int, val shopId: Int, val value: Int, val min: Int, val total: Int, var received: Int,
             val notBefore: String, val notAfter: String, val newman: Boolean, val goodsIds: List<Int>)
class UserCoupon(val coupon: Coupon, val userId: Int) { var orderId = 0 }
class CartItem(val id: Int, val userId: Int, val sku: Sku, var amount: Int) { val created = now() }
class Address(val id: Int, val userId: Int, var fields: Map<String, String>, var isDefault: Boolean) { val created = now() }
class Order(val id: Int, val userId: Int, val shop: Shop, val paymentSn: String, val paymentCode: String, val address: Address,
            val goodsAmount: Double, val reduct: Double, val coupon: UserCoupon?) {
    val sn = now("yyyyMMddHHmmss") + id
    val created = now()
    var state = 10
    var paidAt: String? = null
    var canceledAt: String? = null
    var finishedAt: String? = null
    var evaluated = 0
    var express: List<String> = emptyList()
    var shippingCode = ""
    val traces = mutableListOf<Pair<String, String>>()
    val items = mutableListOf<Item>()
    val total get() = goodsAmount - reduct
}
class Item(val id: Int, val order: Order, val sku: Sku, val amount: Int) { var refund: Refund? = null }
class Refund(val id: Int, val item: Item, val reasonId: Int, val type: Int) {
    val created = now()
    var updated = created
    var supplierState = 1
    var refundState = 1
    var goodsState = 0
    var invoiceNo = ""
    var expressId = 0
}
class Fav(val userId: Int, val kind: String, val targetId: Int) { val created = now() }
class Foot(val id: Int, val userId: Int, val goods: Goods) { var time = now() }
class Feedback(val id: Int, val userId: Int, val content: String) { var reply = "" }

class Db(val base: String) {
    private val seed = JsonParser.parseReader(InputStreamReader(Db::class.java.getResourceAsStream("/server/seed.json")!!, Charsets.UTF_8)).asJsonObject
    fun list(k: String): List<JsonObject> = seed.getAsJsonArray(k).map { it.asJsonObject }
    fun strings(k: String): List<String> = seed.getAsJsonArray(k).map { it.asString }
    val version = seed.getAsJsonObject("version").apply { addProperty("upload_url", "$base/download/app.apk") }
    val agreements = seed.getAsJsonObject("agreements")
    val pay = seed.getAsJsonObject("pay")
    private var seq = 1000
    fun next() = ++seq

    val users = LinkedHashMap<Int, User>()
    val tokens = HashMap<String?, Int>()
    val sms = HashMap<String, String>()
    val socials = HashMap<String, Int>()
    val categories = list("categories").flatMap { c ->
        listOf(Category(c.i("id"), c.s("name"), 0, c.i("id"))) +
            c.getAsJsonArray("sub").mapIndexed { i, s -> Category(s.asJsonArray[0].asInt, s.asJsonArray[1].asString, c.i("id"), i + 1) }
    }
    val shops = list("shops").associate { it.i("id") to Shop(it.i("id"), it.s("name"), it.i("class"), it.s("im"), it.getAsJsonObject("address"), it.getAsJsonArray("page")) }
    val goods = list("goods").associate { g ->
        val specs = g.getAsJsonArray("specs").map { s -> s.asJsonArray.map { it.asString }.let { it[0] to it.drop(1).map { v -> next() to v } } }
        g.i("id") to Goods(g.i("id"), shops.getValue(g.i("shop")), g.getAsJsonArray("gc")[0].asInt, g.getAsJsonArray("gc")[1].asInt, g.s("title"),
            g.get("price").asDouble, g.i("sales"), g.get("rec")?.asBoolean == true, g.get("special")?.asBoolean == true, specs)
    }
    val skus = LinkedHashMap<Int, Sku>().apply {
        // one SKU per combination of spec values; a value "1kg+20" costs 20 more
        for (g in goods.values) g.specs.fold(listOf(emptyList<Pair<Int, String>>())) { acc, s -> acc.flatMap { a -> s.second.map { a + it } } }.forEach { combo ->
            val sku = Sku(g.id * 100 + g.skus.size + 1, g, combo.joinToString("|") { it.first.toString() }, combo.joinToString(" ") { it.second.substringBefore("+") },
                g.price + combo.sumOf { it.second.substringAfter("+", "0").toDouble() }, 99)
            g.skus += sku; put(sku.id, sku)
        }
    }
    val evals = seed.getAsJsonArray("evaluations").map { it.asJsonArray }.mapIndexed { i, e ->
        val g = goods.getValue(e[0].asInt)
        Eval(i + 1, g, 0, e[1].asString, img("avatar${i % 5}"), e[2].asInt, e[3].asString, if (e.size() > 4) 1 else 0, g.skus[i % g.skus.size].specName)
    }.toMutableList()
    val coupons = list("coupons").associateTo(LinkedHashMap()) { c ->
        c.i("id") to Coupon(c.i("id"), c.i("shop"), c.i("value"), c.i("min"), c.i("total"), c.i("received"), c.get("from")?.asString ?: "2024-01-01 00:00:00",
            c.get("until")?.asString ?: "2099-12-31 23:59:59", c.get("newman")?.asBoolean == true, c.getAsJsonArray("goods")?.map { it.asInt } ?: emptyList())
    }
    val userCoupons = mutableListOf<UserCoupon>()
    val cart = LinkedHashMap<Int, CartItem>()
    val addresses = LinkedHashMap<Int, Address>()
    val orders = LinkedHashMap<Int, Order>()
    val refunds = LinkedHashMap<Int, Refund>()
    val favs = mutableListOf<Fav>()
    val foots = mutableListOf<Foot>()
    val shopRates = mutableListOf<Triple<Int, Int, Int>>()
    val searchLog = HashMap<Int, MutableList<String>>()
    val feedback = mutableListOf<Feedback>()
    val uploads = HashMap<String, ByteArray>()

    fun img(name: String) = "$base/img/$name.png"
    fun newUser(mobile: String?) = User(next(), mobile).also { users[it.id] = it }
    fun newToken(u: User) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.id }
    fun checkCode(mobile: String, code: String) {
        if (code.isEmpty() || sms[mobile] != code) throw ApiError(400, "验证码错误")
        sms.remove(mobile)
    }
    fun goodsOf(s: Shop) = goods.values.filter { it.shop == s }
    /** The goods an id names: a goods id as it is, a spec (SKU) id resolved to its goods. */
    fun goodsId(id: Int) = skus[id]?.goods?.id ?: id
    fun faved(u: User?, kind: String, id: Int) = favs.any { it.userId == u?.id && it.kind == kind && it.targetId == id }
    fun enabled(c: Coupon) = now() in c.notBefore..c.notAfter
    fun covers(c: Coupon, g: Goods) = c.shopId == 0 || g.shop.id == c.shopId && (c.goodsIds.isEmpty() || g.id in c.goodsIds)
    fun goodRate(e: List<Eval>) = if (e.isEmpty()) 100f else e.count { it.scores >= 4 } * 100f / e.size
    private fun level(avg: Double?) = when { avg == null || avg >= 4.5 -> "高"; avg >= 3.5 -> "中"; else -> "低" }

    // ---- shapes of the app's beans ----
    fun userView(u: User) = mapOf("id" to u.id, "mobile" to u.mobile, "nickname" to u.nickname, "avatar" to u.avatar.ifEmpty { img("avatar") },
        "sex" to u.sex, "email" to "", "true_name" to "", "openId" to u.openId, "im_name" to "ksb_user_${u.id}", "im_password" to u.imPassword,
        "registration_id" to u.registrationId, "socialite_id" to u.socialiteId, "notification_count" to 0, "created_at" to u.created, "updated_at" to u.created)

    fun shopBrief(s: Shop) = mapOf("id" to s.id, "store_name" to s.name, "logo" to img("logo${s.id}"), "im_name" to s.imName, "close_reason" to "",
        "created_at" to T0, "updated_at" to T0, "recommend" to 1, "is_recommend" to 1, "status" to 1, "user_id" to s.id, "account_balance" to "0.00", "index_data" to "")

    fun shopInfo(s: Shop) = shopBrief(s) + mapOf("goods_num" to goodsOf(s).size, "sales_num" to goodsOf(s).sumOf { it.sales }, "index_data" to indexData(s),
        "service_level" to level(shopRates.filter { it.first == s.id }.map { it.second }.average().takeIf { !it.isNaN() }),
        "deliver_level" to level(shopRates.filter { it.first == s.id }.map { it.third }.average().takeIf { !it.isNaN() }))

    fun shopBean(s: Shop, u: User?) = shopInfo(s) + mapOf("class_name" to categories.first { it.id == s.classId }.name,
        "coupons" to coupons.values.filter { it.shopId == s.id && enabled(it) }.map { couponView(it, u) },
        "goods_evaluate" to goodRate(evals.filter { it.goods.shop == s }), "evaluate_num" to evals.count { it.goods.shop == s },
        "is_collect" to faved(u, "store", s.id), "collect_num" to favs.count { it.kind == "store" && it.targetId == s.id },
        "store_spu" to goodsOf(s).take(3).map { goodsItem(it) + ("goods_common" to goodsCommon(it)) })

    /** The shop's custom page (CustomizeGoods) as the JSON text the app parses; "" when the shop has none. */
    fun indexData(s: Shop): String {
        val blocks = s.page?.map { it.asJsonObject }?.map { b ->
            mapOf("pic" to (if (b.has("pic")) img(b.s("pic")) else ""), "state" to b.s("state"), "list" to (b.getAsJsonArray("list") ?: JsonArray()),
                "shoplist" to (b.getAsJsonArray("goods")?.map { goodsItem(goods.getValue(it.asInt)) } ?: emptyList<Any>()))
        } ?: return ""
        return Gson().toJson(mapOf("imgShopList" to blocks))
    }

    fun goodsItem(g: Goods) = mapOf("id" to g.id, "title" to g.title, "head_image" to img("goods${g.id}-400x400"), "relative_path" to "img/goods${g.id}-400x400.png",
        "price" to money(g.price), "sales_number" to g.sales, "store_id" to g.shop.id, "store_name" to g.shop.name, "store" to shopBrief(g.shop),
        "goods_commonid" to g.id, "is_lowerShelf" to false, "created_at" to T0, "updated_at" to T0)

    fun goodsCommon(g: Goods) = mapOf("id" to g.id, "name" to g.title, "price" to money(g.price), "market_price" to money(g.price * 1.2),
        "cost_price" to money(g.price * 0.6), "picture" to img("goods${g.id}-400x400"), "jingle" to "", "freight" to "0.00",
        "goods_body" to "<p>${g.title}</p><img src=\"${img("goods${g.id}body-750x900")}\" width=\"100%\"/>",
        "gc_1" to g.gc1, "gc_2" to g.gc2, "gc_3" to 0, "brand_id" to 0, "receive_state" to 1, "sell_time" to T0, "state" to 1, "state_remark" to "",
        "supplier_id" to g.shop.id, "transport_id" to 0, "type_id" to 0, "verify" to 1, "verify_remark" to "", "created_at" to T0, "updated_at" to T0,
        "spec_name" to g.specs.joinToString(",") { it.first }, "spec_value" to g.specs.joinToString(";") { s -> s.second.joinToString(",") { it.second } },
        "spec" to g.specs.map { s -> mapOf("name" to s.first, "spec_values" to s.second.map { mapOf("id" to it.first, "name" to it.second.substringBefore("+")) }) })

    fun skuItem(k: Sku) = mapOf("id" to k.id, "title" to k.goods.title, "image" to img("goods${k.goods.id}-400x400"), "price" to money(k.price),
        "spec_name" to k.specName, "spec_value" to k.spec, "stock" to k.stock, "color_id" to 0, "goods_commonid" to k.goods.id, "jingle" to "",
        "store" to shopBrief(k.goods.shop), "created_at" to T0, "updated_at" to T0)

    fun couponView(c: Coupon, u: User?) = mapOf("id" to c.id, "value" to c.value, "min_amount" to c.min, "type" to if (c.min == 0) 3 else 1,
        "total" to c.total, "received" to c.received, "used" to userCoupons.count { it.coupon == c && it.orderId > 0 },
        "not_before" to c.notBefore, "not_after" to c.notAfter, "enabled" to enabled(c), "from" to if (c.shopId > 0) 1 else 0, "store_id" to c.shopId,
        "store" to (shops[c.shopId]?.let { shopBrief(it) } ?: mapOf("id" to 0, "store_name" to "平台优惠券", "logo" to img("logo0"))),
        "is_received" to userCoupons.any { it.coupon == c && it.userId == u?.id }, "is_used" to false, "can_use" to enabled(c),
        "goods" to goods.values.filter { covers(c, it) }.take(3).map { goodsItem(it) }, "created_at" to T0, "updated_at" to T0)

    fun addressView(a: Address) = a.fields + mapOf("id" to a.id, "user_id" to a.userId, "is_default" to if (a.isDefault) "1" else "0",
        "created_at" to a.created, "updated_at" to a.created)

    fun refundMsg(r: Refund) = when {
        r.supplierState == 1 -> if (r.type == 1) "退款申请中" else "退货申请中"
        r.supplierState == 3 -> "商家拒绝退款"
        r.refundState == 3 -> "退款成功"
        r.goodsState == 1 -> "商家同意退货,点击此处填写退货物流"
        else -> "退货已寄出,等待商家收货"
    }

    fun orderView(o: Order) = mapOf("id" to o.id, "order_sn" to o.sn, "payment_sn" to o.paymentSn, "payment_code" to o.paymentCode, "user_id" to o.userId,
        "order_state" to o.state, "is_close" to if (o.items.all { it.refund?.refundState == 3 }) 1 else 0,
        "refund_status" to if (o.items.any { it.refund != null }) 1 else 0, "evaluation_state" to o.evaluated,
        "goods_amount" to o.goodsAmount, "reduct_price" to o.reduct, "total_amount" to o.total, "coupon_id" to (o.coupon?.coupon?.id ?: 0),
        "created_at" to o.created, "updated_at" to o.created, "paid_at" to (o.paidAt ?: ""), "canceled_at" to (o.canceledAt ?: ""), "canceled_type" to 0,
        "finished_at" to (o.finishedAt ?: ""), "out_trade_no" to o.paymentSn, "refund_sn" to "", "store_id" to o.shop.id, "store" to shopBrief(o.shop),
        "address" to mapOf("contact_name" to o.address.fields["userName"], "contact_phone" to o.address.fields["phone"],
            "address" to listOf("province", "city", "area", "address").joinToString("") { o.address.fields[it] ?: "" }),
        "items" to o.items.map { i ->
            mapOf("id" to i.id, "order_id" to o.id, "goods_id" to i.sku.id, "sg_id" to i.sku.goods.id, "goods_commonid" to i.sku.goods.id,
                "amount" to i.amount, "price" to i.sku.price, "pay_price" to i.sku.price, "goods" to skuItem(i.sku),
                "item_refund" to i.refund?.let { mapOf("id" to it.id, "msg" to refundMsg(it)) }, "created_at" to o.created, "updated_at" to o.created)
        })

    // ---- what the shop's other parties do ----
    /** The payment platform's notice for payment_sn: its unpaid orders become paid; answers their ids. */
    fun pay(paymentSn: String) = orders.values.filter { it.paymentSn == paymentSn && it.state == 10 }.map { o ->
        o.state = 20; o.paidAt = now()
        o.items.forEach { it.sku.goods.sales += it.amount }
        o.id
    }

    fun ship(orderId: Int) {
        val o = orders.getValue(orderId)
        check(o.state == 20) { "order $orderId is not waiting for shipping" }
        o.state = 30
        o.express = list("express")[0].let { listOf(it.s("name"), it.s("code")) }
        o.shippingCode = o.express[1] + o.sn.takeLast(10)
        o.traces.add(0, now() to "【${o.shop.name}】已发货，快递单号 ${o.shippingCode}")
    }

    fun answerFeedback(feedbackId: Int, reply: String) {
        feedback.first { it.id == feedbackId }.reply = reply
    }

    fun answerRefund(refundId: Int, agree: Boolean) {
        val r = refunds.getValue(refundId)
        r.updated = now()
        when {
            r.supplierState == 1 && !agree -> { r.supplierState = 3; r.refundState = 2 }
            r.supplierState == 1 && r.type == 2 -> { r.supplierState = 2; r.goodsState = 1 }
            r.supplierState == 1 || r.goodsState == 2 && agree -> { r.supplierState = 2; r.goodsState = if (r.type == 2) 4 else 0; r.refundState = 3 }
            r.goodsState == 2 -> { r.goodsState = 3; r.refundState = 2 }
        }
    }
}
