// Stand-in for the shop's backend: cart, orders (built from the cart or the bought goods, coupons applied),
// payment requests, order states, logistics, evaluations, refunds and the user's addresses.
package com.rc.stubserver

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Date
import java.util.UUID

fun orderApi(server: BackendServer) {
    fun myOrder(r: Req, id: Int) = r.me().let { me -> r.db.orders[id]?.takeIf { it.userId == me.id } ?: throw ApiError(404, "订单不存在") }
    fun hex(algo: String, text: String) = MessageDigest.getInstance(algo).digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    fun usable(db: Db, c: Coupon, lines: List<Pair<Sku, Int>>) = db.enabled(c) &&
        lines.filter { db.covers(c, it.first.goods) }.sumOf { it.first.price * it.second } >= maxOf(c.min, 1).toDouble()

    server.on("POST user/addCart") { r ->
        val me = r.me()
        val sku = r.db.skus[r.int("goods_id")] ?: throw ApiError(400, "请选择商品规格")
        val amount = r.int("amount", 1)
        r.db.cart.values.firstOrNull { it.userId == me.id && it.sku == sku }?.let { it.amount += amount }
            ?: r.db.next().let { r.db.cart[it] = CartItem(it, me.id, sku, amount) }
        Unit
    }
    server.on("GET user/cartList") { r ->
        val me = r.me()
        val mine = r.db.cart.values.filter { it.userId == me.id }.reversed()
        mapOf("sum" to mine.sumOf { it.sku.price * it.amount }, "store_list" to mine.groupBy { it.sku.goods.shop }.map { (shop, items) ->
            r.db.shopBrief(shop) + ("cart_list" to items.map { c ->
                mapOf("id" to c.id, "amount" to c.amount, "goods_id" to c.sku.id, "storeSpu_id" to c.sku.goods.id, "store_id" to shop.id, "user_id" to me.id,
                    "is_lowerShelf" to false, "goods" to r.db.skuItem(c.sku), "created_at" to c.created, "updated_at" to c.created)
            })
        })
    }
    server.on("POST user/changCartNum") { r ->
        val me = r.me()
        val c = r.db.cart[r.int("cart_id")]?.takeIf { it.userId == me.id } ?: throw ApiError(404, "购物车商品不存在")
        c.amount = r.int("amount").coerceAtLeast(1)
        Unit
    }
    server.on("POST user/delCart") { r -> r.me().let { me -> r.db.cart.values.removeAll { it.userId == me.id && it.id in r.ids("ids") } } }

    // step 1: what an order of these cart rows ("cartId|amount,...", if_cart 1) or goods ("skuId|amount", if_cart 0) looks like
    server.on("POST user/buyStep1") { r ->
        val me = r.me()
        val db = r.db
        val lines = r.str("cart_id").split(",").filter { "|" in it }.map { line ->
            val (id, n) = line.split("|").map { it.trim().toInt() }
            ((if (r.int("if_cart") == 1) db.cart[id]?.takeIf { it.userId == me.id }?.sku else db.skus[id]) ?: throw ApiError(400, "商品不存在")) to n
        }.ifEmpty { throw ApiError(400, "您还没选择商品") }
        mapOf("address" to db.addresses.values.firstOrNull { it.userId == me.id && it.isDefault }?.let { db.addressView(it) },
            "coupon_list" to db.userCoupons.filter { it.userId == me.id && it.orderId == 0 && usable(db, it.coupon, lines) }.map { db.couponView(it.coupon, me) },
            "goods_list" to lines.map { (sku, n) -> db.skuItem(sku) + ("amount" to n) }, "if_cart" to r.int("if_cart"),
            "sum" to lines.sumOf { it.first.price * it.second })
    }
    // step 2: one order per shop from cart_id "[[shopId, skuId, amount], ...]", the coupon taken off the first order it fits
    server.on("POST user/buyStep2") { r ->
        val me = r.me()
        val db = r.db
        val address = db.addresses[r.int("address_id")]?.takeIf { it.userId == me.id } ?: throw ApiError(400, "请选择收货地址")
        val lines = r.ids("cart_id").chunked(3).map { (db.skus[it[1]] ?: throw ApiError(400, "商品不存在")) to it[2] }.ifEmpty { throw ApiError(400, "您还没选择商品") }
        val uc = db.userCoupons.firstOrNull { it.userId == me.id && it.coupon.id == r.int("coupon_id") && it.orderId == 0 }
        if (r.int("coupon_id") > 0 && uc == null) throw ApiError(400, "优惠券不可用")
        val groups = lines.groupBy { it.first.goods.shop }
        val target = uc?.let { c -> groups.entries.firstOrNull { usable(db, c.coupon, it.value) }?.key ?: throw ApiError(400, "订单金额未达到优惠券使用条件") }
        val sn = now("yyyyMMddHHmmss") + (1000..9999).random()
        val orders = groups.map { (shop, part) ->
            val amount = part.sumOf { it.first.price * it.second }
            val c = uc.takeIf { shop == target }
            Order(db.next(), me.id, shop, sn, r.str("payment_code").ifEmpty { "wx_pay" }, address, amount, minOf(amount, c?.coupon?.value?.toDouble() ?: 0.0), c).also { o ->
                c?.orderId = o.id
                part.forEach { (sku, n) -> o.items += Item(db.next(), o, sku, n); sku.stock -= n }
                db.orders[o.id] = o
            }
        }
        if (r.int("if_cart") == 1) db.cart.values.removeAll { c -> c.userId == me.id && lines.any { it.first == c.sku } }
        val needPay = orders.any { it.total > 0 }
        if (!needPay) db.pay(sn)
        mapOf("payment_sn" to sn, "orderIds" to orders.joinToString(",") { it.id.toString() }, "need_pay" to if (needPay) 1 else 0)
    }
    fun toPay(r: Req): List<Order> {
        val me = r.me()
        val ids = r.ids("order_id")
        return r.db.orders.values.filter { it.userId == me.id && it.state == 10 && (it.paymentSn == r.str("payment_sn") || it.id in ids) }
            .ifEmpty { throw ApiError(400, "订单不存在或已支付") }
    }
    server.on("POST user/payment/alipayApp") { r ->
        val orders = toPay(r)
        val biz = "{\"out_trade_no\":\"${orders[0].paymentSn}\",\"total_amount\":\"${money(orders.sumOf { it.total })}\",\"subject\":\"${orders[0].shop.name}\",\"product_code\":\"QUICK_MSECURITY_PAY\"}"
        val text = "app_id=${r.db.pay.s("alipay_appid")}&biz_content=$biz&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=${now()}&version=1.0"
        // The sign here is a plain SHA-256 hex digest of the unencoded text, with no key. Alipay's
        // RSA2 sign is different: it is an SHA256withRSA signature made with the app's private key
        // and then Base64-encoded, so Alipay would reject this string as a real payment request.
        text.split("&").joinToString("&") { it.substringBefore("=") + "=" + URLEncoder.encode(it.substringAfter("="), "UTF-8") } +
            "&sign=" + URLEncoder.encode(hex("SHA-256", text), "UTF-8")
    }
    server.on("POST user/payment/wxpayApp") { r ->
        val orders = toPay(r)
        // The prepayid here is built locally as "wx" plus the payment serial. In WeChat Pay a real
        // prepay id only comes back from its unified-order call, so the client's WeChat SDK would
        // not accept this one. The MD5 sign below does follow WeChat Pay's v2 rule: keys sorted,
        // joined as key=value with &, the API key added last, then uppercased.
        val p = sortedMapOf("appid" to r.db.pay.s("wx_appid"), "partnerid" to r.db.pay.s("wx_partnerid"), "prepayid" to "wx" + orders[0].paymentSn,
            "noncestr" to UUID.randomUUID().toString().replace("-", ""), "timestamp" to (Date().time / 1000).toString(), "package" to "Sign=WXPay")
        p + ("sign" to hex("MD5", p.entries.joinToString("&") + "&key=" + r.db.pay.s("wx_key")).uppercase())
    }

    // orders: 10 to pay, 20 to ship, 30 shipped, 40 received, 0 cancelled
    server.on("GET user/orders") { r ->
        val me = r.me()
        val st = r.int("order_state")
        page(r, r.db.orders.values.filter { o ->
            o.userId == me.id && when (st) { 0 -> true; 30 -> o.state == 25 || o.state == 30; 40 -> o.state == 40 && o.evaluated == 0; else -> o.state == st }
        }.reversed().map { r.db.orderView(it) })
    }
    server.on("GET user/order/{id}") { r -> r.db.orderView(myOrder(r, r.int("id"))) }
    val cancel = { r: Req ->
        val o = myOrder(r, r.int("id", r.int("order_id")))
        if (o.state != 10) throw ApiError(400, "该订单不能取消")
        o.state = 0
        o.canceledAt = now()
        o.coupon?.orderId = 0
        o.items.forEach { it.sku.stock += it.amount }
    }
    server.on("PATCH user/order/{id}/cancel", cancel)
    server.on("PATCH user/order/{id}/confirmReceive") { r ->
        val o = myOrder(r, r.int("id"))
        if (o.state != 25 && o.state != 30) throw ApiError(400, "该订单还未发货")
        o.state = 40
        o.finishedAt = now()
        o.traces.add(0, now() to "已签收，感谢使用${o.express[0]}")
    }
    server.on("GET user/order/deliverInfo/{id}") { r ->
        val o = myOrder(r, r.int("id"))
        mapOf("store" to mapOf("id" to o.shop.id, "im_name" to o.shop.imName), "deliver_info" to (if (o.express.isEmpty()) emptyList() else o.items.take(1).map { i ->
            mapOf("express_name" to o.express[0], "shipping_code" to o.shippingCode, "goods_info" to mapOf("image" to r.db.img("goods${i.sku.goods.id}-400x400"), "title" to i.sku.goods.title),
                "address" to r.db.orderView(o)["address"], "deliver_info" to mapOf("EBusinessID" to "1000000", "LogisticCode" to o.shippingCode, "ShipperCode" to o.express[1],
                    "State" to if (o.state == 40) "3" else "2", "Success" to true, "Traces" to o.traces.map { mapOf("AcceptTime" to it.first, "AcceptStation" to it.second) }))
        }))
    }
    server.on("POST user/orderEvaluate") { r ->
        val db = r.db
        val o = myOrder(r, r.int("order_id"))
        if (o.state != 40 || o.evaluated == 1) throw ApiError(400, "该订单不能评价")
        r.json?.getAsJsonArray("goods_evaluate")?.map { it.asJsonObject }?.forEach { e ->
            val item = o.items.first { it.id == e.i("orderItem_id") }
            db.evals += Eval(db.next(), item.sku.goods, o.userId, db.users.getValue(o.userId).nickname, db.userView(db.users.getValue(o.userId))["avatar"] as String,
                e.i("scores", 5), e.s("evaluate_content"), e.i("is_anonymous"), item.sku.specName, o.id, item.id)
        }
        r.json?.getAsJsonObject("store_evaluate")?.let { db.shopRates += Triple(o.shop.id, it.i("service_credit", 5), it.i("delivery_credit", 5)) }
        o.evaluated = 1
        Unit
    }

    // refunds: 1 money only, 2 goods returned; the shop answers through BackendServer.answerRefund
    server.on("POST user/applyRefund") { r ->
        val o = myOrder(r, r.int("order_id"))
        val item = o.items.firstOrNull { it.sku.id == r.int("goods_id") } ?: throw ApiError(404, "订单商品不存在")
        if (o.state < 20 || item.refund?.let { it.supplierState != 3 } == true) throw ApiError(400, "该商品不能申请退款")
        Refund(r.db.next(), item, r.int("reason_id"), r.int("refund_type", 1)).also { item.refund = it; r.db.refunds[it.id] = it }.let { mapOf("id" to it.id) }
    }
    server.on("GET user/refundDetail/{id}") { r ->
        val refund = r.db.refunds[r.int("id")]?.takeIf { it.item.order.userId == r.me().id } ?: throw ApiError(404, "退款不存在")
        val item = refund.item
        mapOf("id" to refund.id, "refund_type" to refund.type, "return_type" to refund.type, "supplier_state" to refund.supplierState, "refund_state" to refund.refundState,
            "goods_state" to refund.goodsState, "amount" to item.amount, "refund_amount" to money(item.sku.price * item.amount), "reason_id" to refund.reasonId,
            "order_id" to item.order.id, "orderItem_id" to item.id, "goods_id" to item.sku.id, "store_id" to item.order.shop.id, "supplier_id" to item.order.shop.id,
            "user_id" to item.order.userId, "invoice_no" to refund.invoiceNo, "express_id" to refund.expressId, "buyer_message" to "", "supplier_message" to r.db.refundMsg(refund),
            "extra" to "", "refund_no" to "R${refund.id}", "receive_time" to "", "ship_time" to "", "created_at" to refund.created, "updated_at" to refund.updated,
            "order" to r.db.orderView(item.order) - "items")
    }
    server.on("PATCH user/refund/sendGoods/{id}") { r ->
        val refund = r.db.refunds[r.int("id")]?.takeIf { it.item.order.userId == r.me().id } ?: throw ApiError(404, "退款不存在")
        if (refund.goodsState != 1) throw ApiError(400, "当前不需要寄回商品")
        refund.invoiceNo = r.str("invoice_no").ifBlank { throw ApiError(400, "请填写快递单号") }
        refund.expressId = r.int("express_id")
        refund.goodsState = 2
        refund.updated = now()
        Unit
    }
    server.on("POST user/getSupplierAddress") { r ->
        val o = myOrder(r, r.int("order_id"))
        o.shop.address.entrySet().associate { it.key to it.value.asString } + mapOf("id" to o.shop.id, "user_id" to o.shop.id, "is_default" to "1", "created_at" to T0, "updated_at" to T0)
    }
    server.on("GET reasonList") { r -> r.db.strings("reasons").mapIndexed { i, t -> mapOf("id" to i + 1, "reason_info" to t, "sort" to i + 1, "created_at" to T0, "updated_at" to T0) } }
    server.on("GET expressList") { r -> r.db.list("express").mapIndexed { i, e -> mapOf("id" to i + 1, "name" to e.s("name"), "pic" to r.db.img("express${i + 1}")) } }

    // addresses: the first one and the one set default are the default, one at a time
    fun myAddress(r: Req) = r.me().let { me -> r.db.addresses[r.int("id")]?.takeIf { it.userId == me.id } ?: throw ApiError(404, "地址不存在") }
    fun fields(r: Req) = listOf("userName", "phone", "province", "city", "area", "address").associateWith { k -> r.str(k).ifBlank { throw ApiError(400, "请填写完整的地址信息") } }
    fun setDefault(r: Req, a: Address) = r.db.addresses.values.filter { it.userId == a.userId }.forEach { it.isDefault = it == a }
    server.on("GET user/addressList") { r -> r.me().let { me -> r.db.addresses.values.filter { it.userId == me.id }.sortedByDescending { it.isDefault }.map { r.db.addressView(it) } } }
    server.on("POST user/addAddress") { r ->
        val me = r.me()
        val a = Address(r.db.next(), me.id, fields(r), false).also { r.db.addresses[it.id] = it }
        if (r.int("is_default") == 1 || r.db.addresses.values.none { it.userId == me.id && it.isDefault }) setDefault(r, a)
        r.db.addressView(a)
    }
    server.on("POST user/editAddress") { r -> myAddress(r).also { it.fields = fields(r) }.let { r.db.addressView(it) } }
    server.on("GET user/setDefault/{id}") { r -> setDefault(r, myAddress(r)) }
    server.on("GET user/delAddress/{id}") { r ->
        val a = myAddress(r)
        r.db.addresses.remove(a.id)
        if (a.isDefault) r.db.addresses.values.firstOrNull { it.userId == a.userId }?.isDefault = true
        Unit
    }
}
