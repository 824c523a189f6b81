// Part of the stand-in of the mall server: wallet records, top-ups, WeChat Pay settlement, bank cards, prepaid cards, withdrawals.
package mallserver

import com.google.gson.JsonObject

fun MallServer.wallet() {
    api("findUserMoneyRecordList") { page(t("moneyRecords").find("userId" to uid)) }
    api("saveChargeOrder") {
        val m = int("money")
        if (m <= 0) throw Fail("请输入充值金额")
        t("chargeOrders").add(obj("userId" to uid, "money" to m, "payType" to (body.i("payType") ?: 0), "status" to 0))
    }
    api("payWxChargeOrder") {
        val c = mine("chargeOrders", int("chargeOrderId"), "充值订单")
        if (c.i("status") != 0) throw Fail("该充值订单已支付")
        srv.prepay("charge", c.i("id")!!, uid)
    }
    api("buyCard") {
        val m = int("money")
        if (m !in listOf(30, 50, 100, 200, 300, 500)) throw Fail("卡面额不正确")
        checkPayPassword()
        if ((user.d("money") ?: 0.0) < m) throw Fail("余额不足，请先充值")
        srv.addMoney(user, -m.toDouble())
        srv.record(uid, 0, m.toDouble())
        val digits = { n: Int -> (1..n).map { srv.rnd.nextInt(10) }.joinToString("") }
        t("cards").add(obj("userId" to uid, "number" to "8" + digits(15), "secret" to digits(8), "money" to m))
    }
    api("findMyCards") { page(t("cards").find("userId" to uid)) }
    api("saveBankingCard") {
        val n = need("bankingCard")
        val no = str("cardNumber", "请输入银行卡号", n).replace(" ", "")
        if (!Regex("\\d{12,19}").matches(no)) throw Fail("银行卡号不正确")
        if (t("bankingCards").find("userId" to uid, "cardNumber" to no).isNotEmpty()) throw Fail("该银行卡已绑定")
        val card = obj("userId" to uid, "cardNumber" to no, "cardType" to str("cardType", "请选择银行卡类型", n),
            "realname" to str("realname", "请输入持卡人姓名", n), "idcard" to str("idcard", "请输入身份证号", n),
            "phone" to str("phone", "请输入手机号", n), "province" to n.s("province"), "city" to n.s("city"), "subbrance" to n.s("subbrance"))
        checkCode(card.s("phone")!!)
        t("bankingCards").add(card)
    }
    api("findBankingCardList") { page(t("bankingCards").find("userId" to uid)) }
    api("findBankingCardById") { mine("bankingCards", int("id"), "银行卡") }
    api("deleteBankingCard") { t("bankingCards").rows.remove(mine("bankingCards", int("id"), "银行卡")); obj("ok" to true) }
    api("savewithdrawDeposit") {
        val card = mine("bankingCards", int("bankingCardId"), "银行卡")
        val m = int("money")
        if (m <= 0) throw Fail("提现金额必须大于0")
        if ((user.d("money") ?: 0.0) < m) throw Fail("可提现金额不足")
        srv.addMoney(user, -m.toDouble())
        srv.record(uid, 9, m.toDouble())
        t("withdrawals").add(obj("userId" to uid, "bankingCardId" to card.i("id"), "money" to m, "status" to 0))
    }

    // WeChat Pay's notice that a prepay order was paid (the stand-in of the payment settlement)
    admin("wxNotify") {
        val p = (body.s("prepayid")?.let { id -> t("prepays").find("prepayid" to id).firstOrNull() } ?: t("prepays").rows.lastOrNull { !it.b("paid") })
            ?: throw Fail("没有待支付的微信订单")
        if (p.b("paid")) throw Fail("该微信订单已支付")
        p["paid"] = true
        val u = t("users")[p.i("userId")]!!
        if (p.s("kind") == "order") {
            val c = t("orderCollections")[p.i("refId")]!!
            if (c.i("status") != 0) throw Fail("订单已支付")
            srv.paid(c, 1)
            srv.record(u.i("id")!!, 1, c.d("amount")!!)
        } else {
            val c = t("chargeOrders")[p.i("refId")]!!
            c["status"] = 1
            srv.addMoney(u, c.d("money")!!)
            srv.record(u.i("id")!!, 3, c.d("money")!!)
        }
        p
    }
    admin("settleWithdrawal") {
        val w = t("withdrawals")[int("id")] ?: throw Fail("提现记录不存在")
        if (w.i("status") != 0) throw Fail("提现已处理")
        w["status"] = if (body.get("approve")?.asBoolean != false) 1 else 2
        if (w.i("status") == 2) {
            srv.addMoney(t("users")[w.i("userId")]!!, w.d("money")!!)
            srv.record(w.i("userId")!!, 10, w.d("money")!!)
        }
        w
    }
}

// Kotlin entry points for tests
/** Settles a WeChat prepay order (the latest unpaid one when no id is given). */
fun MallServer.wxNotify(prepayId: String? = null): JsonObject = call("admin/wxNotify", obj("prepayid" to prepayId)).asJsonObject
fun MallServer.settleWithdrawal(id: Int, approve: Boolean = true) = call("admin/settleWithdrawal", obj("id" to id, "approve" to approve))
