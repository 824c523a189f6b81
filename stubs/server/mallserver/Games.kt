// Part of the stand-in of the mall server: game rounds and earnings, the apple-guessing upgrade game, like-requests.
package mallserver

import com.google.gson.JsonObject

fun MallServer.publicUser(u: JsonObject?) = u?.let {
    obj("id" to it.i("id"), "username" to it.s("username"), "nickname" to it.s("nickname"), "photo" to it.s("photo"),
        "gender" to (it.i("gender") ?: 0), "defaultAddressId" to (it.i("defaultAddressId") ?: 0))
}

fun MallServer.lotteryView(l: JsonObject) = l.deepCopy().also { it["user"] = publicUser(t("users")[l.i("userId")]) }

fun MallServer.gameView(g: JsonObject) = g.deepCopy().also {
    it["lotterys"] = t("lotterys").find("gameId" to g.i("id")).sortedByDescending { l -> l.i("score") }.map { l -> lotteryView(l) }
}

fun MallServer.appleBetView(b: JsonObject) = b.deepCopy().also { it["guessAppleRecord"] = t("guessAppleRecords")[b.i("guessAppleRecordId")] }

fun MallServer.starOfferView(l: JsonObject) = lotteryView(l).also {
    val s = t("starOffers")[l.i("starOfferId")]!!
    it["starOffer"] = s.deepCopy().also { v -> v["myStarOffers"] = t("myStarOffers").find("starOfferId" to s.i("id")) }
}

/** The games' seed state, on each reset: the apple round number; a like-request's useDate is its end, two hours on. */
fun MallServer.gameSeed() {
    state["appleExpect"] = 1001
    t("lotterys").rows.forEach { if (it.has("starOfferId") && !it.has("useDate")) it["useDate"] = now() + 7200000 }
}

fun MallServer.games() {
    val expect = { state.s("appleExpect")!! }

    api("findGameList") { user; page(t("games").rows).a("list")!!.map { srv.gameView(it.asJsonObject) } }
    api("findMyGameList") {
        val mine = t("lotterys").find("userId" to uid).map { it.i("gameId") }.toSet()
        page(t("games").rows.filter { it.i("id") in mine }).a("list")!!.map { srv.gameView(it.asJsonObject) }
    }
    api("findGameMoneyRecordList") { page(t("gameMoneyRecords").find("userId" to uid)) }

    api("getMyGuessAppleBets") {
        page(t("guessAppleBets").find("userId" to uid)) { b ->
            srv.appleBetView(b).also { it["order"] = srv.orderView(t("orders")[b.i("orderId")]!!) }
        }.also { it["expect"] = expect() }
    }

    api("startStarOffer") {
        val l = mine("lotterys", int("lotteryId"), "游戏券")
        if (l.i("starOfferId") != null) throw Fail("该游戏券已发起过点赞")
        val n = need("starOffer")
        val photos = n.strings("photos").ifEmpty { throw Fail("请至少上传一张图片") }
        val s = t("starOffers").add(obj("userId" to uid, "lotteryId" to l.i("id"), "content" to str("content", "请输入内容", n), "photos" to photos))
        l["starOfferId"] = s.i("id"); l["useDate"] = now() + 7200000
        srv.starOfferView(l)
    }
    api("findStarOfferList") { page(t("lotterys").rows.filter { it.i("starOfferId") != null }) { srv.starOfferView(it) } }
    api("saveMyStarOffer") {
        val s = t("starOffers")[int("starOfferId")] ?: throw Fail("点赞不存在")
        val l = t("lotterys")[s.i("lotteryId")]!!
        if (s.i("userId") == uid) throw Fail("不能给自己点赞")
        if (t("myStarOffers").find("starOfferId" to s.i("id"), "userId" to uid).isNotEmpty()) throw Fail("您已经点过赞了")
        if (now() > l.get("useDate").asLong) throw Fail("点赞已结束")
        l["score"] = (l.i("score") ?: 0) + 1
        t("myStarOffers").add(obj("userId" to uid, "starOfferId" to s.i("id"), "status" to 1))
    }

    // the game's side (the H5 pages are not served)
    admin("playGame") {
        val u = t("users")[body.i("userId")] ?: t("users").find("username" to body.s("username")).firstOrNull() ?: throw Fail("用户不存在")
        val level = body.i("level") ?: 1
        val g = t("games").rows.find { it.i("level") == level && it.s("finishTime") == null }
            ?: t("games").add(obj("level" to level, "type" to 1))
        t("lotterys").add(obj("gameId" to g.i("id"), "userId" to u.i("id"), "level" to level, "type" to 1, "status" to 0,
            "score" to (body.i("score") ?: 0), "bonus" to 0, "orderId" to (body.i("orderId") ?: 0)))
    }
    admin("finishGame") {
        val g = t("games")[int("gameId")] ?: throw Fail("游戏不存在")
        if (g.s("finishTime") != null) throw Fail("游戏已结束")
        g["finishTime"] = now().toString()
        t("lotterys").find("gameId" to g.i("id")).sortedByDescending { it.i("score") }.forEachIndexed { rank, l ->
            val bonus = listOf(30, 20, 10).getOrElse(rank) { 0 } * g.i("level")!!
            l["status"] = 1; l["bonus"] = bonus
            if (bonus > 0) {
                srv.addMoney(t("users")[l.i("userId")]!!, bonus.toDouble(), "money2")
                t("gameMoneyRecords").add(obj("userId" to l.i("userId"), "rank" to rank + 1, "level" to g.i("level"), "money" to bonus))
            }
        }
        srv.gameView(g)
    }
    admin("appleBet") {
        val o = t("orders")[int("orderId")] ?: throw Fail("订单不存在")
        if (o.i("upgradeproductId") == null || o.i("status") != 1 || o.i("upgrade") != 0) throw Fail("该订单不能参与升级")
        if (o.i("guessAppleBetId") != null) throw Fail("该订单已下注")
        val digit = int("digit")
        if (digit !in 0..9) throw Fail("篮子不正确")
        val b = t("guessAppleBets").add(obj("orderId" to o.i("id"), "userId" to o.i("userId"), "digit" to digit,
            "bigsmall" to body.s("bigsmall"), "oddeven" to body.s("oddeven"), "status" to 0, "createTime" to now(), "expect" to expect()))
        o["guessAppleBetId"] = b.i("id")
        b
    }
    admin("drawApple") {
        val code = body.s("opencode") ?: (1..5).map { srv.rnd.nextInt(10) }.joinToString("")
        val d = code.last().digitToIntOrNull() ?: throw Fail("开奖号码不正确")
        val r = t("guessAppleRecords").add(obj("expect" to expect(), "opencode" to code))
        state["appleExpect"] = state.i("appleExpect")!! + 1
        // a bet wins when the basket is the last digit and each size/parity guess it made is right
        for (b in t("guessAppleBets").find("status" to 0)) {
            val win = b.i("digit") == d && (b.s("bigsmall") ?: (if (d >= 5) "1" else "0")) == (if (d >= 5) "1" else "0") &&
                (b.s("oddeven") ?: (if (d % 2 == 0) "1" else "0")) == (if (d % 2 == 0) "1" else "0")
            b["status"] = 1; b["guessAppleRecordId"] = r.i("id")
            t("orders")[b.i("orderId")]!!["upgrade"] = if (win) 1 else 2
        }
        r
    }
    admin("upgradeResult") {
        val o = t("orders")[int("orderId")] ?: throw Fail("订单不存在")
        if (o.i("upgradeproductId") == null || o.i("status") != 1 || o.i("upgrade") != 0) throw Fail("该订单不能参与升级")
        o["upgrade"] = if (body.b("success")) 1 else 2
        srv.orderView(o)
    }
}

// Kotlin entry points of the game's side, for tests
fun MallServer.playGame(username: String, level: Int, score: Int, orderId: Int = 0) =
    call("admin/playGame", obj("username" to username, "level" to level, "score" to score, "orderId" to orderId)).asJsonObject
fun MallServer.finishGame(gameId: Int) = call("admin/finishGame", obj("gameId" to gameId))
fun MallServer.appleBet(orderId: Int, digit: Int, bigsmall: String? = null, oddeven: String? = null) =
    call("admin/appleBet", obj("orderId" to orderId, "digit" to digit, "bigsmall" to bigsmall, "oddeven" to oddeven))
fun MallServer.drawApple(opencode: String? = null) = call("admin/drawApple", obj("opencode" to opencode))
fun MallServer.upgradeResult(orderId: Int, success: Boolean) = call("admin/upgradeResult", obj("orderId" to orderId, "success" to success))
