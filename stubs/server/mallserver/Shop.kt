// Part of the stand-in of the mall server: addresses, favourites, cart, orders, payment, shipping, reviews, after-sales.
package mallserver

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

fun stamp(ms: Long = now()): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(ms))

fun MallServer.property(p: JsonObject?, id: Int?) = p?.a("productPropertys")?.map { it.asJsonObject }?.find { it.i("id") == id }

fun MallServer.orderView(o: JsonObject): JsonObject = o.deepCopy().also {
    val p = t("products")[o.i("productId")]
    it["money"] = money(o.d("money"))
    it["product"] = p?.let { x -> productView(x) }
    it["productProperty"] = property(p, o.i("productPropertyId"))
    it["upgradeproduct"] = t("products")[o.i("upgradeproductId")]?.let { x -> productView(x) }
    it["guessAppleBet"] = t("guessAppleBets")[o.i("guessAppleBetId")]?.let { b -> appleBetView(b) }
}

fun MallServer.collectionView(c: JsonObject) = obj("id" to c.i("id"), "amount" to c.d("amount"), "status" to c.i("status"),
    "createdDate" to c.get("createdDate"), "orders" to t("orders").find("orderCollectionId" to c.s("id")).map { orderView(it) })

/** A money record of the wallet (status codes as the app reads them). */
fun MallServer.record(userId: Int, status: Int, amount: Double) =
    t("moneyRecords").add(obj("userId" to userId, "status" to status, "money" to money(amount)))

fun MallServer.addMoney(u: JsonObject, amount: Double, key: String = "money") { u[key] = cents((u.d(key) ?: 0.0) + amount) }

/** Marks an order collection paid: orders to "awaiting shipment", sales and storage counted. */
fun MallServer.paid(c: JsonObject, payType: Int) {
    for (o in t("orders").find("orderCollectionId" to c.s("id"))) {
        o["status"] = 1; o["payType"] = payType; o["payedDate"] = now()
        val p = t("products")[o.i("productId")]!!
        p["sales"] = p.i("sales")!! + o.i("count")!!
        p["storage"] = p.i("storage")!! - o.i("count")!!
        property(p, o.i("productPropertyId"))?.let { it["storage"] = it.i("storage")!! - o.i("count")!! }
    }
    c["status"] = 1
}

/** Order rows for one collection from (product, property, count, note) lines; answers {"orderCollection":...}. */
fun Call.placeOrders(lines: List<Array<Any?>>): JsonObject {
    if ((body.i("addressId") ?: 0) == 0) throw Fail("请选择收货地址")
    val addr = mine("addresses", body.i("addressId"), "收货地址")
    val c = t("orderCollections").add(obj("userId" to uid, "status" to 0, "amount" to 0))
    var total = 0.0
    for ((p, pp, count, note) in lines) {
        p as JsonObject; pp as JsonObject?; count as Int
        val price = pp?.d("price") ?: p.d("price")!!
        t("orders").add(obj("userId" to uid, "productId" to p.i("id"), "productPropertyId" to (pp?.i("id") ?: 0), "count" to count,
            "money" to cents(price * count), "status" to 0, "upgrade" to 0, "payType" to 0, "note" to (note ?: ""),
            "address" to addr.without("userId", "createdDate"), "orderCollectionId" to c.s("id"), "shipFormId" to 0, "isDelete" to 0,
            "upgradeproductId" to if (p.i("type") == 1) p.i("productId") else null))
        total += price * count
    }
    c["amount"] = cents(total)
    return obj("orderCollection" to srv.collectionView(c))
}

/** Checks a product line: variant chosen when the product has variants, count within storage. */
fun Call.line(productId: Int?, propertyId: Int?, count: Int): Pair<JsonObject, JsonObject?> {
    val p = product(productId)
    val pp = if (propertyId == null || propertyId == 0) null else srv.property(p, propertyId) ?: throw Fail("商品规格不存在")
    if (pp == null && p.a("productPropertys")!!.size() > 0) throw Fail("请选择商品规格")
    if (count < 1) throw Fail("购买数量不正确")
    if (count > (pp ?: p).i("storage")!!) throw Fail("库存不足")
    return p to pp
}

fun MallServer.backView(b: JsonObject): JsonObject = b.deepCopy().also {
    val o = t("orders")[b.i("orderId")]!!
    it["order"] = orderView(o)
    if (o.i("upgrade") == 1) it["product"] = t("products")[o.i("upgradeproductId")]?.let { p -> productView(p) }
}

fun MallServer.shop() {
    // addresses
    fun Call.fill(a: JsonObject, n: JsonObject) {
        for ((k, msg) in listOf("realnname" to "请输入收货人", "phone" to "请输入手机号", "province" to "请选择所在地区",
                "city" to "请选择所在地区", "area" to "请选择所在地区", "detail" to "请输入详细地址"))
            if (n.has(k) || !a.has(k)) a[k] = str(k, msg, n)
        if (!Regex("1\\d{10}").matches(a.s("phone")!!)) throw Fail("手机号格式不正确")
    }
    api("findAddress") { page(t("addresses").find("userId" to uid), body.o("opts"), obj("id" to 1)) { it.without("userId") } }
    api("findDefaultAddress") {
        t("addresses")[user.i("defaultAddressId")]?.without("userId") ?: throw Fail("请先添加收货地址")
    }
    api("saveAddress") {
        val a = JsonObject().also { fill(it, need("address")); it["userId"] = uid }
        t("addresses").add(a)
        if (body.b("isDefault") || t("addresses")[user.i("defaultAddressId")] == null) user["defaultAddressId"] = a.i("id")
        a.without("userId")
    }
    api("updateAddress") {
        val n = need("address")
        val a = mine("addresses", n.i("id"), "收货地址")
        if (n.size() > 1) fill(a, n)
        if (body.b("isDefault")) user["defaultAddressId"] = a.i("id")
        else if (body.has("isDefault") && user.i("defaultAddressId") == a.i("id")) user["defaultAddressId"] = 0
        a.without("userId")
    }
    api("deleteAddress") {
        val a = mine("addresses", int("addressId"), "收货地址")
        t("addresses").rows.remove(a)
        if (user.i("defaultAddressId") == a.i("id"))
            user["defaultAddressId"] = t("addresses").find("userId" to uid).firstOrNull()?.i("id") ?: 0
        obj("ok" to true)
    }

    // favourites
    api("saveMyCollection") {
        val pid = product(int("productId", need("myCollection"))).i("id")
        t("collections").find("userId" to uid, "productId" to pid).firstOrNull()
            ?: t("collections").add(obj("userId" to uid, "productId" to pid))
    }
    api("findMyCollectionById") { obj("ok" to t("collections").find("userId" to uid, "productId" to int("id")).isNotEmpty()) }
    api("findMyCollectionList") {
        page(t("collections").find("userId" to uid)) { c -> c.deepCopy().also { it["product"] = srv.productView(t("products")[c.i("productId")]!!) } }
    }
    api("deleteMyCollection") { t("collections").rows.remove(mine("collections", int("id"), "收藏")); obj("ok" to true) }

    // cart
    api("saveCartItem") {
        val n = need("cartItem")
        val count = n.i("count") ?: 1
        val (p, pp) = line(n.i("productId"), n.i("productPropertyId"), count)
        val same = t("cartItems").find("userId" to uid, "productId" to p.i("id"), "productPropertyId" to (pp?.i("id") ?: 0)).firstOrNull()
        if (same != null) same.also { it["count"] = it.i("count")!! + count }
        else t("cartItems").add(obj("userId" to uid, "productId" to p.i("id"), "productPropertyId" to (pp?.i("id") ?: 0), "count" to count))
    }
    api("findCartItem") {
        page(t("cartItems").find("userId" to uid)) { c ->
            val p = t("products")[c.i("productId")]!!
            c.deepCopy().also { it["product"] = srv.productDetail(p); it["productProperty"] = srv.property(p, c.i("productPropertyId")) }
        }
    }
    api("updateCartItem") {
        val n = need("cartItem")
        val c = mine("cartItems", n.i("id"), "购物车商品")
        val (_, pp) = line(c.i("productId"), n.i("productPropertyId") ?: c.i("productPropertyId"), n.i("count") ?: c.i("count")!!)
        c["count"] = n.i("count") ?: c.i("count"); c["productPropertyId"] = pp?.i("id") ?: 0
        c
    }
    api("deleteCartItem") { t("cartItems").rows.remove(mine("cartItems", int("cartItemId"), "购物车商品")); obj("ok" to true) }

    // orders and payment
    api("saveOrderCollection") {
        val (p, pp) = line(int("productId"), body.i("productPropertyId"), body.i("count") ?: 1)
        placeOrders(listOf(arrayOf(p, pp, body.i("count") ?: 1, body.s("note"))))
    }
    api("saveOrderCartItem") {
        val items = body.a("cartItems")?.map { it.asJsonObject }?.takeIf { it.isNotEmpty() } ?: throw Fail("请选择商品")
        val lines = items.map { n ->
            val c = mine("cartItems", n.i("id"), "购物车商品")
            val (p, pp) = line(c.i("productId"), c.i("productPropertyId"), c.i("count")!!)
            arrayOf<Any?>(p, pp, c.i("count"), n.s("note"), c)
        }
        placeOrders(lines).also { lines.forEach { l -> t("cartItems").rows.remove(l[4]) } }
    }
    api("payOrderCollection") {
        val c = mine("orderCollections", int("orderCollectionId"), "订单")
        if (c.i("status") != 0) throw Fail("订单已支付")
        if (t("orders").find("orderCollectionId" to c.s("id")).isEmpty()) throw Fail("订单已取消")
        checkPayPassword()
        if ((user.d("money") ?: 0.0) < c.d("amount")!!) throw Fail("余额不足，请先充值")
        srv.addMoney(user, -c.d("amount")!!)
        srv.record(uid, 0, c.d("amount")!!)
        srv.paid(c, 0)
        obj("orderCollection" to srv.collectionView(c))
    }
    api("payWxOrderCollection") {
        val c = mine("orderCollections", int("orderCollectionId"), "订单")
        if (c.i("status") != 0) throw Fail("订单已支付")
        srv.prepay("order", c.i("id")!!, uid)
    }
    api("findOrderList") {
        page(t("orders").find("userId" to uid, "isDelete" to 0)) { srv.orderView(it) }
    }
    api("findOrderById") {
        val o = srv.orderView(mine("orders", int("id"), "订单"))
        if (o.o("product")?.i("type") == 1) obj("order" to o, "product" to o.get("upgradeproduct")) else o
    }
    api("deleteOrder") {
        val o = mine("orders", int("orderId"), "订单")
        when (o.i("status")) {
            0 -> {
                t("orders").rows.remove(o)
                val cid = o.s("orderCollectionId")
                val c = t("orderCollections")[cid?.toInt()]!!
                val rest = t("orders").find("orderCollectionId" to cid)
                if (rest.isEmpty()) t("orderCollections").rows.remove(c)
                else c["amount"] = cents(rest.sumOf { it.d("money")!! })
            }
            3, 4 -> o["isDelete"] = 1
            else -> throw Fail("该订单当前不能删除")
        }
        obj("ok" to true)
    }
    api("receiveOrder") {
        val o = mine("orders", int("orderId"), "订单")
        if (o.i("status") != 2) throw Fail("订单尚未发货")
        o["status"] = 3
        t("shipForms")[o.i("shipFormId")]?.let { it["status"] = "已签收"; it["lastTime"] = now() }
        srv.orderView(o)
    }
    api("findShipInfo") {
        val id = int("shipFormId")
        if (t("orders").find("userId" to uid, "shipFormId" to id).isEmpty()) throw Fail("暂无物流信息")
        val f = t("shipForms")[id]!!
        f.deepCopy().also { it["shipFormId"] = id; it["list"] = f.a("list")!!.reversed() }
    }
    api("saveScore") {
        val n = need("score")
        val o = mine("orders", n.i("orderId"), "订单")
        if (o.i("status") == 4) throw Fail("该订单已评价")
        if (o.i("status") != 3) throw Fail("确认收货后才能评价")
        val level = n.i("level") ?: 5
        if (level !in 0..5) throw Fail("评分不正确")
        val pid = n.i("productId").takeIf { it == o.i("productId") || it == o.i("upgradeproductId") } ?: o.i("productId")
        val content = str("content", "请输入评价内容", n)
        o["status"] = 4
        t("scores").add(obj("userId" to uid, "productId" to pid, "orderId" to o.i("id"), "level" to level,
            "content" to content, "photo" to n.a("photo")))
    }

    // after-sales: buy-backs (upgradeable products) and refunds (ordinary products) share one table
    fun Call.afterSale(kind: String): JsonObject {
        val o = mine("orders", int("orderId"), "订单")
        if (t("backs").find("orderId" to o.i("id")).isNotEmpty()) throw Fail("该订单已申请过售后")
        if ((t("products")[o.i("productId")]?.i("type") == 1) != (kind == "buyBack")) throw Fail("该订单不支持此售后方式")
        if ((o.i("status") ?: -1) !in (if (kind == "buyBack") 1..1 else 1..3)) throw Fail("该订单当前不能申请售后")
        if (o.i("upgrade") == 0 && o.i("guessAppleBetId") != null) throw Fail("升级游戏等待开奖中")
        return o
    }
    api("saveBuyBack") {
        val o = afterSale("buyBack")
        val p = t("products")[if (o.i("upgrade") == 1) o.i("upgradeproductId") else o.i("productId")]!!
        t("backs").add(obj("kind" to "buyBack", "userId" to uid, "orderId" to o.i("id"), "status" to 0, "isDelete" to 0,
            "money" to (p.d("price")!! * o.i("count")!!).toInt()))
    }
    api("saveOrderRefund") {
        val o = afterSale("refund")
        val n = need("orderRefund")
        t("backs").add(obj("kind" to "refund", "userId" to uid, "orderId" to o.i("id"), "status" to 0, "isDelete" to 0,
            "money" to o.d("money"), "content" to str("content", "请输入退换原因", n), "photos" to (n.a("photos") ?: emptyList<Any>())))
    }
    api("findBuyBackList") { page(t("backs").find("userId" to uid, "kind" to "buyBack")) { srv.backView(it) } }
    api("findOrderRefundList") { page(t("backs").find("userId" to uid, "kind" to "refund")) { srv.backView(it) } }
    api("findBuyBackById") {
        val v = srv.backView(mine("backs", int("id"), "回收记录"))
        obj("buyBack" to v, "product" to v.get("product"))
    }
    api("findOrderRefundById") { srv.backView(mine("backs", int("id"), "售后记录")) }
    api("deleteBuyBack") {
        val b = mine("backs", int("buyBackId"), "售后记录")
        if (b.i("status") != 1) throw Fail("售后处理中，不能删除")
        t("backs").rows.remove(b)
        obj("ok" to true)
    }

    // the seller's side
    admin("ship") {
        val o = t("orders")[int("orderId")] ?: throw Fail("订单不存在")
        if (o.i("status") != 1) throw Fail("订单不是待发货状态")
        if (t("backs").find("orderId" to o.i("id"), "status" to 0).isNotEmpty()) throw Fail("该订单有售后申请处理中")
        val f = t("shipForms").add(obj("company" to str("company", "请输入快递公司"), "shipNumber" to str("shipNumber", "请输入快递单号"),
            "status" to "运输中", "lastTime" to now(), "list" to emptyList<Any>()))
        o["status"] = 2; o["shipFormId"] = f.i("id")
        body.strings("steps").ifEmpty { listOf("卖家已发货") }.forEach { srv.track(f, it) }
        f
    }
    admin("track") {
        val o = t("orders")[int("orderId")] ?: throw Fail("订单不存在")
        srv.track(t("shipForms")[o.i("shipFormId")] ?: throw Fail("订单尚未发货"), str("remark", "请输入物流信息"))
    }
    admin("settleBack") {
        val b = t("backs")[int("id")] ?: throw Fail("售后记录不存在")
        if (b.i("status") != 0) throw Fail("售后已处理")
        b["status"] = 1
        if (body.get("approve")?.asBoolean != false) {
            srv.addMoney(t("users")[b.i("userId")]!!, b.d("money")!!)
            srv.record(b.i("userId")!!, 8, b.d("money")!!)
            t("orders")[b.i("orderId")]!!["status"] = 4
        }
        b
    }
}

fun MallServer.track(f: JsonObject, remark: String): JsonObject {
    f.a("list")!!.add(obj("datetime" to stamp(), "remark" to remark, "zone" to ""))
    f["lastTime"] = now()
    return f
}

/** WeChat Pay's order step, played here: prepay fields as the app reads them; wxNotify settles it later. */
fun MallServer.prepay(kind: String, id: Int, userId: Int): JsonObject {
    // The prepay id is built here from the clock and a random four-digit number (1000 + 0..8999),
    // then only stored in the prepays table. With WeChat Pay itself, the id comes back from the
    // merchant's order request to WeChat, and appid and partnerid are the merchant's registered
    // values. Here they are fixed strings.
    val prepayId = "wx" + now() + (1000 + rnd.nextInt(9000))
    t("prepays").add(obj("prepayid" to prepayId, "kind" to kind, "refId" to id, "userId" to userId, "paid" to false))
    val nonce = java.util.UUID.randomUUID().toString().replace("-", "").take(16)
    val ts = (now() / 1000).toString()
    return obj("appid" to "wx-app", "partnerid" to "mall-partner", "prepayid" to prepayId, "package" to "Sign=WXPay",
        "noncestr" to nonce, "timestamp" to ts, "sign" to sign("$prepayId&$nonce&$ts").take(32))
}

// Kotlin entry points of the seller's side, for tests
fun MallServer.ship(orderId: Int, company: String = "顺丰速运", shipNumber: String = "SF1000000001", vararg steps: String) =
    call("admin/ship", obj("orderId" to orderId, "company" to company, "shipNumber" to shipNumber, "steps" to steps.toList()))
fun MallServer.track(orderId: Int, remark: String) = call("admin/track", obj("orderId" to orderId, "remark" to remark))
fun MallServer.settleBack(id: Int, approve: Boolean = true) = call("admin/settleBack", obj("id" to id, "approve" to approve))
