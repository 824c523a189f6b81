// Part of the stand-in of the mall server: accounts, SMS codes (printed), WeChat sign-in, UpYun upload.
package mallserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import javax.imageio.ImageIO

private val PHONE = Regex("1\\d{10}")

fun MallServer.userView(u: JsonObject) = obj(
    "id" to u.i("id"), "username" to u.s("username"), "nickname" to u.s("nickname"), "photo" to u.s("photo"),
    "gender" to (u.i("gender") ?: 0), "isPayPassword" to if (u.s("payPassword") != null) 1 else 0,
    "money" to plain(u.d("money")), "money2" to plain(u.d("money2")), "defaultAddressId" to (u.i("defaultAddressId") ?: 0),
    "realname" to u.s("realname"), "isCertification" to (u.i("isCertification") ?: 0), "adminId" to u.i("adminId")
)

/** A balance as a plain number (1000, 12.5), as the app's withdrawal sends it back whole with toInt. */
fun plain(d: Double?): Number = (d ?: 0.0).let { if (it % 1.0 == 0.0) it.toLong() else it }

/** Checks and uses up the SMS code last sent to the phone. */
fun Call.checkCode(phone: String) {
    val code = str("code", "请输入验证码")
    if (srv.codes[phone] != code) throw Fail("验证码错误")
    srv.codes.remove(phone)
}

fun Call.checkPayPassword() {
    val pp = user.s("payPassword") ?: throw Fail("请先设置支付密码")
    if (body.s("payPassword") != pp) throw Fail("支付密码错误")
}

fun MallServer.accounts() {
    api("loginBySession") { userView(user) }
    api("getVersion") { srv.state.o("version") }
    api("code") {
        val phone = str("phone", "请输入手机号")
        if (!PHONE.matches(phone)) throw Fail("手机号格式不正确")
        val code = (100000 + srv.rnd.nextInt(900000)).toString()
        srv.codes[phone] = code
        println("SMS to $phone: $code")
        obj("ok" to true)
    }
    api("login") {
        val u = t("users").find("username" to str("username", "请输入手机号")).firstOrNull()
        if (u == null || u.s("password") != body.s("password")) throw Fail("账号或密码错误")
        srv.signIn(u)
    }
    api("wxlogin") {
        val wx = str("code", "微信授权失败")
        val u = t("users").find("wxId" to wx).firstOrNull() ?: t("users").add(obj(
            "wxId" to wx, "username" to "wx_$wx", "nickname" to "微信用户", "photo" to "{base}/files/avatar.png",
            "gender" to 0, "money" to 0, "money2" to 0))
        srv.signIn(u)
    }
    api("regist") {
        val phone = str("username", "请输入手机号")
        if (!PHONE.matches(phone)) throw Fail("手机号格式不正确")
        val pw = str("password", "请输入密码")
        if (pw.length < 6) throw Fail("密码不能少于6位")
        if (t("users").find("username" to phone).isNotEmpty()) throw Fail("该手机号已注册")
        checkCode(phone)
        srv.signIn(t("users").add(obj("username" to phone, "password" to pw, "nickname" to "用户" + phone.takeLast(4),
            "photo" to "{base}/files/avatar.png", "gender" to 0, "money" to 0, "money2" to 0)))
    }
    api("resetPwd") {
        val phone = str("username", "请输入手机号")
        val u = t("users").find("username" to phone).firstOrNull() ?: throw Fail("该手机号未注册")
        val pw = str("password", "请输入密码")
        if (pw.length < 6) throw Fail("密码不能少于6位")
        checkCode(phone)
        u["password"] = pw
        srv.signIn(u)
    }
    api("updateUser") {
        val n = need("user")
        if (n.i("id") != null && n.i("id") != uid) throw Fail("不能修改他人信息")
        n.s("nickname")?.let { user["nickname"] = it.trim().ifEmpty { throw Fail("请输入昵称") } }
        n.i("gender")?.let { if (it != 0 && it != 1) throw Fail("性别不正确"); user["gender"] = it }
        n.s("photo")?.let { user["photo"] = it }
        userView(user)
    }
    api("setPayPassword") {
        val np = str("payPassword", "请输入支付密码", need("user"))
        if (!Regex("\\d{6}").matches(np)) throw Fail("支付密码须为6位数字")
        if (user.s("payPassword") != null && body.s("payPassword") != user.s("payPassword")) throw Fail("原支付密码错误")
        user["payPassword"] = np
        userView(user)
    }
    api("certification") {
        val n = need("user")
        val name = str("realname", "请输入真实姓名", n)
        val idcard = str("idcard", "请输入身份证号", n)
        if (!Regex("\\d{17}[\\dXx]").matches(idcard)) throw Fail("身份证号格式不正确")
        val phone = str("phone", "请输入手机号", n)
        if (!PHONE.matches(phone)) throw Fail("手机号格式不正确")
        val front = str("idcardFront", "请上传身份证正面照", n)
        val back = str("idcardBack", "请上传身份证反面照", n)
        user["realname"] = name; user["idcard"] = idcard; user["idcardFront"] = front; user["idcardBack"] = back
        user["isCertification"] = 1
        userView(user)
    }
    routes["upyun/signPolicy"] = {
        val path = str("path", "缺少上传路径")
        val policy = Base64.getEncoder().encodeToString(
            obj("bucket" to "mall", "save-key" to path, "expiration" to now() / 1000 + 1800).toString().toByteArray())
        obj("policy" to policy, "authorization" to "UPYUN mall:" + sign(policy))
    }
}

fun sign(policy: String): String =
    Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest("mall-secret&$policy".toByteArray()))

/** UpYun's form upload, played here: multipart with the file (and maybe policy); answers {"url":"/files/<name>"}. */
fun MallServer.upload(ex: HttpExchange): JsonObject {
    val boundary = "--" + (ex.requestHeaders.getFirst("Content-Type") ?: "").substringAfter("boundary=", "").trim('"')
    if (boundary == "--") throw Fail("上传格式不正确")
    val raw = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
    val fields = HashMap<String, String>()
    var data: ByteArray? = null
    var fileName = "file"
    for (part in raw.split(boundary)) {
        if (!part.contains("\r\n\r\n")) continue
        val head = part.substringBefore("\r\n\r\n")
        val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val fn = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        if (fn != null) {
            data = value.toByteArray(Charsets.ISO_8859_1); fileName = fn
        } else Regex("[; ]name=\"([^\"]*)\"").find(head)?.let { fields[it.groupValues[1]] = value }
    }
    if (data == null || data.isEmpty()) throw Fail("没有上传文件")
    // Here the authorization is never checked, and a missing or unreadable policy is accepted,
    // falling back to the part's filename. UpYun's form API rejects both and stores the file at
    // the save-key path itself rather than under a flattened, possibly numbered name.
    val saveKey = fields["policy"]?.let {
        runCatching { JsonParser.parseString(String(Base64.getDecoder().decode(it))).asJsonObject.s("save-key") }.getOrNull()
    }
    val name = synchronized(this) {
        val n = (saveKey ?: fileName).substringAfterLast('/').replace(Regex("[^\\w.-]"), "_")
        (if (n.isEmpty() || files.containsKey(n)) "${files.size + 1}-$n" else n).also { files[it] = data }
    }
    return obj("url" to "/files/$name")
}

/** An uploaded file, or a tiny PNG for an image the seed names. */
fun MallServer.file(name: String): ByteArray? = synchronized(this) { files[name] }
    ?: if ((state.a("images")?.map { it.asString } ?: emptyList()).contains(name)) png(name.hashCode()) else null

fun png(seed: Int): ByteArray {
    val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, (seed and 0xFFFFFF) or 0x404040)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
