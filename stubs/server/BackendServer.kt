// Stand-in for the shop's backend: the HTTP plumbing (routing, request parsing, {code,message,data} envelope,
// token auth, served images/uploads/APK) of a small in-memory server on 127.0.0.1 the app talks to.
package com.rc.stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** An answer with a code other than 200; 401 makes the app log out. */
class ApiError(val code: Int, msg: String) : Exception(msg)

class Part(val name: String, val fileName: String?, val bytes: ByteArray)

/** One request: path, query, form, JSON and multipart values looked up by name. */
class Req(val db: Db, ex: HttpExchange, val values: Map<String, String>, val json: JsonObject?, val files: List<Part>) {
    private val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
    val user: User? get() = db.tokens[token]?.let { db.users[it] }
    fun me() = user ?: throw ApiError(401, "请您重新登录")
    operator fun get(k: String) = values[k]
    fun str(k: String) = values[k] ?: ""
    fun int(k: String, def: Int = 0) = values[k]?.toDoubleOrNull()?.toInt() ?: def
    /** Every number in the value: "3,7", 3 and [3,7] alike. */
    fun ids(k: String) = Regex("-?\\d+").findAll(str(k)).map { it.value.toInt() }.toList()
}

class BackendServer private constructor(val port: Int) {
    val baseUrl = "http://127.0.0.1:$port"
    @Volatile var db = Db(baseUrl)
    private class Route(val method: String, val regex: Regex, val names: List<String>, val handler: (Req) -> Any?)
    private val routes = mutableListOf<Route>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /** For tests: paths (by prefix) that a gateway in front of the shop answers with its own page and this status. */
    val gateway = ConcurrentHashMap<String, Int>()

    /** Registers a handler: spec "GET user/goods/{id}". */
    fun on(spec: String, handler: (Req) -> Any?) {
        val (method, path) = spec.split(" ")
        val param = Regex("\\{(\\w+)}")
        routes += Route(method, Regex("/" + path.replace(param, "([^/]+)")), param.findAll(path).map { it.groupValues[1] }.toList(), handler)
    }

    init {
        accountApi(this); goodsApi(this); orderApi(this)
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        gateway.entries.firstOrNull { path.startsWith(it.key) }?.let { return send(ex, it.value, "text/html", "<html>${it.value}</html>".toByteArray()) }
        if (ex.requestMethod == "GET") Regex("/img/(.+?)(?:-(\\d+)x(\\d+))?\\.png").matchEntire(path)?.let { m ->
            val (_, name, w, h) = m.groupValues
            return send(ex, HttpURLConnection.HTTP_OK, "image/png", png(w.toIntOrNull() ?: 200, h.toIntOrNull() ?: 200, name.hashCode() or 0x404040))
        }
        db.uploads[path.removePrefix("/")]?.let { return send(ex, HttpURLConnection.HTTP_OK, "image/jpeg", it) }
        if (path == "/download/app.apk") return send(ex, HttpURLConnection.HTTP_OK, "application/vnd.android.package-archive", apk())
        val values = HashMap<String, String>()
        fun form(s: String?) = s?.split("&")?.filter { "=" in it }?.forEach {
            values[URLDecoder.decode(it.substringBefore("="), "UTF-8")] = URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        form(ex.requestURI.rawQuery)
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        var json: JsonObject? = null
        var files = emptyList<Part>()
        when {
            type.startsWith("application/x-www-form-urlencoded") -> form(String(body))
            type.startsWith("multipart/") -> files = multipart(body, type.substringAfter("boundary=").trim('"'))
            body.isNotEmpty() -> (JsonParser.parseString(String(body, Charsets.UTF_8)) as? JsonObject)?.also { json = it }
                ?.entrySet()?.forEach { (k, v) -> values[k] = if (v.isJsonPrimitive) v.asString else v.toString() }
        }
        files.filter { it.fileName == null }.forEach { values[it.name] = String(it.bytes) }
        val answer: Map<String, Any?> = try {
            val route = routes.firstOrNull { ex.requestMethod == it.method && it.regex.matches(path) }
                ?: return send(ex, HttpURLConnection.HTTP_NOT_FOUND, "application/json", Gson().toJson(mapOf("code" to 404, "message" to "接口不存在: $path")).toByteArray())
            route.names.zip(route.regex.matchEntire(path)!!.groupValues.drop(1)).forEach { (k, v) -> values[k] = URLDecoder.decode(v, "UTF-8") }
            val data = synchronized(this) { route.handler(Req(db, ex, values, json, files)) }
            mapOf("code" to 200, "message" to "success", "data" to if (data == null || data == Unit) emptyMap<String, Any>() else data)
        } catch (e: ApiError) {
            mapOf("code" to e.code, "message" to e.message)
        } catch (e: Exception) {
            mapOf("code" to 500, "message" to e.toString())
        }
        send(ex, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", Gson().toJson(answer).toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun multipart(body: ByteArray, boundary: String) = String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { chunk ->
        val i = chunk.indexOf("\r\n\r\n")
        val name = Regex("\\bname=\"([^\"]*)\"").find(chunk.take(maxOf(i, 0)))?.groupValues?.get(1) ?: return@mapNotNull null
        Part(name, Regex("filename=\"([^\"]*)\"").find(chunk.take(i))?.groupValues?.get(1),
            chunk.substring(i + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }

    /** A w x h PNG of one colour (RGB, no filter). */
    private fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + w * 3) { if (it == 0) 0 else (rgb shr (16 - 8 * ((it - 1) % 3))).toByte() }
        val pixels = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { d -> repeat(h) { d.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val td = type.toByteArray() + data
            d.writeInt(data.size); d.write(td); d.writeInt(CRC32().apply { update(td) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", pixels)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** The update package the version answer points at: a small zip. */
    private fun apk() = ByteArrayOutputStream().also { o ->
        ZipOutputStream(o).use { it.putNextEntry(ZipEntry("version.txt")); it.write(db.version.toString().toByteArray()) }
    }.toByteArray()

    fun stop() {
        http.stop(0)
        if (System.getProperties()[KEY] === this) System.getProperties().remove(KEY)
    }

    /** Back to the seed data (accounts, carts, orders ... dropped). */
    fun reset() = synchronized(this) { db = Db(baseUrl); gateway.clear() }

    // For tests: what a user would get from the SMS, the payment platform, the shop's staff.
    fun smsCode(phone: String): String? = db.sms[phone]
    /** Logs in (creating the account if new) and returns its token, like user/login. */
    fun tokenFor(phone: String): String = synchronized(this) { db.newToken(db.users.values.firstOrNull { it.mobile == phone } ?: db.newUser(phone)) }
    /** The payment platform's notice: the orders of this payment_sn are paid. */
    fun pay(paymentSn: String) = synchronized(this) { db.pay(paymentSn) }
    /** The shop ships a paid order (order_state 30, logistics traces). */
    fun ship(orderId: Int) = synchronized(this) { db.ship(orderId) }
    /** The shop answers a refund (agree/refuse); for a return whose goods were sent back, agree = goods received, money refunded. */
    fun answerRefund(refundId: Int, agree: Boolean) = synchronized(this) { db.answerRefund(refundId, agree) }
    /** The shop replies to a feedback; the reply joins its sender's system messages. */
    fun answerFeedback(feedbackId: Int, reply: String) = synchronized(this) { db.answerFeedback(feedbackId, reply) }

    companion object {
        private const val KEY = "com.rc.stubserver.BackendServer"

        /** Starts the server once per JVM (another class loader's copy is stopped) and points ksb.baseUrl at it. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 18080): BackendServer = synchronized(System.getProperties()) {
            val old = System.getProperties()[KEY]
            if (old is BackendServer) return old
            old?.javaClass?.getMethod("stop")?.invoke(old)
            BackendServer(port).also { it.http.start(); System.getProperties()[KEY] = it; System.setProperty("ksb.baseUrl", it.baseUrl) }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            println("backend stand-in on " + start(args.firstOrNull()?.toInt() ?: 18080).baseUrl)
            Thread.currentThread().join()
        }
    }
}
