// Part of the stand-in of the mall server: the service desk chat and its socket.io push (netty-socketio, second port).
package mallserver

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.JsonObject
import java.net.InetAddress
import java.net.ServerSocket

fun MallServer.messageView(m: JsonObject) = m.deepCopy().also {
    it["fromUser"] = publicUser(t("users")[m.i("fromUserId")])
    it["toUser"] = publicUser(t("users")[m.i("toUserId")])
    it["fromAdmin"] = t("admins")[m.i("fromAdminId")]
    it["toAdmin"] = t("admins")[m.i("toAdminId")]
    it["type"] = if (m.i("fromUserId") != null) 2 else 1
}

/** Stores a message and pushes "message" to the user's socket connections. */
fun MallServer.store(userId: Int, m: JsonObject): JsonObject {
    val row = t("messages").add(m.also { it["createDate"] = now() })
    val text = messageView(row).toString().replace("{base}", base)
    socket?.getRoomOperations("user$userId")?.sendEvent("message", ObjectMapper().readValue(text, Map::class.java))
    return messageView(row)
}

fun MallServer.startSocket() {
    val port = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    val s = SocketIOServer(Configuration().also { it.hostname = "127.0.0.1"; it.port = port; it.context = "/ws/youlegou2/socket.io" })
    s.addConnectListener { c ->
        val uid = synchronized(this) { sessions[c.handshakeData.getSingleUrlParam("session") ?: ""] }
        if (uid == null) c.disconnect() else c.joinRoom("user$uid")
    }
    s.start()
    socket = s
    chatPort = port
}

fun MallServer.stopSocket() {
    socket?.stop()
    socket = null
}

fun MallServer.chat() {
    api("findOneService") {
        val a = t("admins")[user.i("adminId")] ?: t("admins").rows.firstOrNull { r -> r.a("roles")?.any { it.asInt == 2 } == true }
            ?: throw Fail("暂无在线客服")
        user["adminId"] = a.i("id")
        a
    }
    api("findMessageList") {
        val admin = int("adminId")
        val rows = t("messages").rows.filter {
            (it.i("fromUserId") == uid && it.i("toAdminId") == admin) || (it.i("fromAdminId") == admin && it.i("toUserId") == uid)
        }
        page(rows, body) { srv.messageView(it) }
    }
    api("sendMessage") {
        val n = need("message")
        val admin = t("admins")[n.i("toAdminId")] ?: throw Fail("客服不存在")
        srv.store(uid, obj("fromUserId" to uid, "toAdminId" to admin.i("id"), "content" to str("content", "请输入内容", n)))
    }
    // the desk's side
    admin("reply") {
        val u = t("users")[body.i("userId")] ?: t("users").find("username" to body.s("username")).firstOrNull() ?: throw Fail("用户不存在")
        val admin = t("admins")[body.i("adminId") ?: u.i("adminId") ?: 1] ?: throw Fail("客服不存在")
        srv.store(u.i("id")!!, obj("fromAdminId" to admin.i("id"), "toUserId" to u.i("id"), "content" to str("content", "请输入内容")))
    }
}

/** The desk replies to the user with this username (phone). */
fun MallServer.reply(username: String, content: String) = call("admin/reply", obj("username" to username, "content" to content))
