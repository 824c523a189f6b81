// Part of the stand-in of the mall server: HTTP/JSON core, sessions, in-memory tables seeded from seed.json.
package mallserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Locale
import java.util.UUID

/** A failed call: its message goes back as the body with a non-2xx status. */
class Fail(msg: String, val status: Int = 400) : Exception(msg)

fun now() = System.currentTimeMillis()
fun money(d: Double?) = String.format(Locale.ROOT, "%.2f", d ?: 0.0)
fun cents(d: Double) = Math.round(d * 100) / 100.0

fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), j(x)) } }
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(j(it)) } }
    is Array<*> -> j(v.toList())
    else -> throw IllegalArgumentException("not JSON: $v")
}

fun obj(vararg kv: Pair<String, Any?>) = JsonObject().also { o -> kv.forEach { (k, v) -> o.add(k, j(v)) } }
operator fun JsonObject.set(k: String, v: Any?) = add(k, j(v))
private fun JsonObject.prim(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
fun JsonObject.s(k: String): String? = prim(k)?.asString
fun JsonObject.i(k: String): Int? = prim(k)?.let { if (it.isNumber) it.asDouble.toInt() else it.asString.trim().toIntOrNull() }
fun JsonObject.d(k: String): Double? = prim(k)?.let { if (it.isNumber) it.asDouble else it.asString.trim().toDoubleOrNull() }
fun JsonObject.b(k: String): Boolean = prim(k)?.let { if (it.isBoolean) it.asBoolean else it.asString == "true" || it.asString == "1" } ?: false
fun JsonObject.o(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.a(k: String): JsonArray? = get(k)?.takeIf { it.isJsonArray }?.asJsonArray
fun JsonObject.strings(k: String): List<String> = a(k)?.filter { it.isJsonPrimitive }?.map { it.asString } ?: emptyList()
/** A copy without the named keys. */
fun JsonObject.without(vararg k: String) = deepCopy().also { c -> k.forEach { c.remove(it) } }

fun same(a: JsonElement?, b: JsonElement?): Boolean {
    if (a == null || a.isJsonNull) return b == null || b.isJsonNull
    if (a == b) return true
    return a.isJsonPrimitive && b != null && b.isJsonPrimitive && a.asString == b.asString
}

fun cmp(a: JsonElement?, b: JsonElement?): Int {
    val x = a?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
    val y = b?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
    if (x == null || y == null) return compareValues(x != null, y != null)
    return if (x.isNumber && y.isNumber) x.asDouble.compareTo(y.asDouble) else x.asString.compareTo(y.asString)
}

/** Ordering as the app writes it: {"sort":"DESC","price":"asc"} or {"id":-1}; keys in order. */
fun ordering(o: JsonObject): Comparator<JsonObject> = Comparator { a, b ->
    for ((k, dir) in o.entrySet()) {
        val c = cmp(a[k], b[k])
        if (c != 0) return@Comparator if (dir.asString.lowercase() in setOf("desc", "-1")) -c else c
    }
    0
}

class Table {
    val rows = mutableListOf<JsonObject>()
    private var next = 1
    fun add(o: JsonObject): JsonObject {
        if (o.i("id") == null) o["id"] = next
        next = maxOf(next, o.i("id")!! + 1)
        if (!o.has("createdDate")) o["createdDate"] = now()
        rows += o
        return o
    }
    operator fun get(id: Int?) = rows.find { it.i("id") == id }
    fun find(vararg kv: Pair<String, Any?>) = rows.filter { r -> kv.all { (k, v) -> same(r[k], j(v)) } }
}

/** One app call: its body and the signed-in user it names. */
class Call(val srv: MallServer, val body: JsonObject) {
    val user: JsonObject by lazy {
        srv.sessions[body.s("session") ?: ""]?.let { srv.t("users")[it] } ?: throw Fail("请先登录", 401)
    }
    val uid: Int get() = user.i("id")!!
    fun t(name: String) = srv.t(name)
    fun int(k: String, o: JsonObject = body) = o.i(k) ?: throw Fail("参数错误：$k")
    fun str(k: String, msg: String, o: JsonObject = body) = o.s(k)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(msg)
    fun need(k: String) = body.o(k) ?: throw Fail("参数错误：$k")
    /** A row of the table that belongs to the signed-in user. */
    fun mine(table: String, id: Int?, what: String) = t(table)[id]?.takeIf { it.i("userId") == uid } ?: throw Fail("${what}不存在")

    /** A page {"list","count"} of rows by opts.where, opts.order (else [order]), opts.skip and opts.take. */
    fun page(rows: List<JsonObject>, opts: JsonObject? = body.o("opts"), order: JsonObject = obj("id" to -1),
             view: (JsonObject) -> Any? = { it }): JsonObject {
        var l = rows
        opts?.o("where")?.entrySet()?.forEach { (k, v) -> l = l.filter { same(it[k], v) } }
        l = l.sortedWith(ordering(opts?.o("order")?.takeIf { it.size() > 0 } ?: order))
        val skip = maxOf(0, opts?.i("skip") ?: 0)
        return obj("list" to l.drop(skip).take(opts?.i("take") ?: 10).map(view), "count" to l.size)
    }
}

class MallServer {
    val tables = HashMap<String, Table>()
    val sessions = HashMap<String, Int>()
    val codes = HashMap<String, String>()
    val files = HashMap<String, ByteArray>()
    val state = JsonObject()
    val routes = HashMap<String, Call.() -> Any?>()
    val rnd = java.util.Random()
    var base = "http://127.0.0.1"
    private var http: HttpServer? = null
    private var pool: java.util.concurrent.ExecutorService? = null
    var socket: com.corundumstudio.socketio.SocketIOServer? = null
    var chatPort = 0
    private val gson = com.google.gson.GsonBuilder().disableHtmlEscaping().create()

    fun t(name: String) = tables.getOrPut(name) { Table() }
    fun api(name: String, f: Call.() -> Any?) { routes["UserService/$name"] = f }
    fun admin(name: String, f: Call.() -> Any?) { routes["admin/$name"] = f }

    init {
        reset()
        accounts(); catalogue(); shop(); wallet(); games(); chat()
    }

    /** Back to the seed data, as a new start of the server (tests share one server). */
    @Synchronized
    fun reset() {
        tables.clear(); sessions.clear(); codes.clear(); files.clear()
        state.keySet().toList().forEach { state.remove(it) }
        seed(javaClass.getResourceAsStream("/mallserver/seed.json")!!.reader(Charsets.UTF_8).readText())
        gameSeed()
    }

    /** Runs one route (e.g. "UserService/login", "admin/ship") as the HTTP calls do. */
    @Synchronized
    fun call(route: String, body: JsonObject = JsonObject()): JsonElement {
        val out = j((routes[route] ?: throw Fail("接口不存在：$route", 404))(Call(this, body)))
        return JsonParser.parseString(gson.toJson(out).replace("{base}", base))
    }

    fun signIn(u: JsonObject): JsonObject {
        val s = UUID.randomUUID().toString().replace("-", "")
        sessions[s] = u.i("id")!!
        return userView(u).also { it["session"] = s }
    }

    /** A session for the user with this username (phone), as if signed in on the app. */
    @Synchronized
    fun sessionOf(username: String): String = signIn(t("users").find("username" to username).first()).s("session")!!

    fun lastCode(phone: String): String? = synchronized(this) { codes[phone] }

    /** The socket.io push port (path /ws/youlegou2/socket.io), and its base URL. */
    fun socketPort() = chatPort
    fun socketBase() = "http://127.0.0.1:$chatPort"

    /** The version record getVersion answers; a code above the app's versionCode asks for an update. */
    @Synchronized
    fun setVersion(code: Int, url: String = "{base}/files/app.apk") { state["version"] = obj("code" to code, "url" to url) }

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        pool = java.util.concurrent.Executors.newCachedThreadPool()
        s.executor = pool
        s.start()
        http = s
        base = "http://127.0.0.1:${s.address.port}"
        startSocket()
        return s.address.port
    }

    fun stop() {
        http?.stop(0)
        http = null
        pool?.shutdownNow()
        stopSocket()
    }

    private fun handle(ex: HttpExchange) {
        // The app joins the image host and an upload's "/files/..." with one more slash: "//files/x" reads as authority "files".
        val path = ex.requestURI.let { (it.authority?.let { a -> "/$a" } ?: "") + it.path }
        try {
            when {
                path.startsWith("/files/") -> send(ex, 200, file(path.substring(7)) ?: throw Fail("文件不存在", 404), "image/png")
                path == "/upload" -> send(ex, 200, gson.toJson(upload(ex)).toByteArray(), "application/json;charset=utf-8")
                else -> {
                    val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
                    val out = gson.toJson(call(path.removePrefix("/api/app/").removePrefix("/"), body))
                    send(ex, 200, out.toByteArray(), "application/json;charset=utf-8")
                }
            }
        } catch (e: Fail) {
            send(ex, e.status, e.message!!.toByteArray(), "text/plain;charset=utf-8")
        } catch (e: Exception) {
            e.printStackTrace()
            send(ex, 500, "服务器错误：$e".toByteArray(), "text/plain;charset=utf-8")
        }
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = MallServer()
    val port = server.start(args.getOrNull(0)?.toInt() ?: 8866)
    println("mall.base=http://127.0.0.1:$port socket.io=${server.socketBase()}")
}
