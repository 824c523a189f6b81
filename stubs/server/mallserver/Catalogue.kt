// Part of the stand-in of the mall server: seed loading, catalogue (products, categories, slides, notices, reviews).
package mallserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Fills the tables from seed.json; products get their defaults and their variants from the spec lists. */
fun MallServer.seed(text: String) {
    for ((name, v) in JsonParser.parseString(text).asJsonObject.entrySet()) {
        if (v.isJsonArray) v.asJsonArray.forEach { t(name).add(it.asJsonObject) } else state.add(name, v)
    }
    state["images"] = Regex("\\{base}/files/([\\w.-]+)").findAll(text).map { it.groupValues[1] }.toSet()
        .plus(listOf("avatar.png")).plus(t("products").rows.flatMap { p -> listOf("p${p.i("id")}.png", "p${p.i("id")}b.png") })
    var propId = 1
    for (p in t("products").rows) {
        val id = p.i("id")
        val thumb = p.s("thumb") ?: "{base}/files/p$id.png"
        val defaults = obj("thumb" to thumb, "slides" to listOf(thumb, "{base}/files/p${id}b.png"), "explain" to p.s("name"),
            "details" to "<p>${p.s("explain") ?: p.s("name")}</p><img src=\"$thumb\" width=\"100%\"/>", "adminId" to 1,
            "isValid" to 1, "level" to 1, "province" to "广东省", "city" to "深圳市", "sort" to 0, "sales" to 0,
            "storage" to 999, "costPrice" to ((p.d("price") ?: 0.0) * 0.6).toInt(), "specCategorys" to emptyList<Any>())
        defaults.entrySet().forEach { (k, v) -> if (!p.has(k)) p.add(k, v) }
        p["tags"] = p.strings("tags").mapIndexed { i, s -> obj("id" to i + 1, "title" to s) }.ifEmpty { null }
        p.a("specCategorys")!!.forEach { it.asJsonObject["productId"] = id }
        // every combination of one spec per category is a variant; its price adds the specs' "add"
        var combos = listOf(listOf<JsonObject>())
        for (c in p.a("specCategorys")!!) combos = combos.flatMap { l -> c.asJsonObject.a("specs")!!.map { l + it.asJsonObject } }
        p["productPropertys"] = if (p.a("specCategorys")!!.size() == 0) emptyList<Any>() else combos.map { l ->
            obj("id" to propId++, "productId" to id, "thumb" to thumb, "storage" to p.i("storage"),
                "price" to cents(p.d("price")!! + l.sumOf { it.d("add") ?: 0.0 }), "specIds" to l.joinToString(",") { it.s("id")!! })
        }
    }
}

/** A product as lists show it (Product / UpgradeBean); type 1 carries the product it upgrades to. */
fun MallServer.productView(p: JsonObject): JsonObject = p.without("specCategorys", "productPropertys", "details").also {
    if (p.i("type") == 1) t("products")[p.i("productId")]?.let { u -> it["product"] = productView(u) }
}

fun MallServer.productDetail(p: JsonObject): JsonObject = p.deepCopy()

fun Call.product(id: Int?) = t("products")[id]?.takeIf { it.i("isValid") == 1 } ?: throw Fail("商品不存在或已下架")

fun MallServer.catalogue() {
    val valid = { t("products").rows.filter { it.i("isValid") == 1 } }
    api("findSlide") { page(t("slides").rows, body.o("opts"), obj("sort" to "DESC", "id" to 1)) }
    api("findNoticeList") { page(t("notices").rows, body.o("opts")) { it.without("content") } }
    api("findNoticeById") { t("notices")[int("noticeId")] ?: throw Fail("公告不存在") }
    api("findCategoryList") { page(t("categories").rows, body.o("opts"), obj("id" to 1)) }
    api("findProductList") { page(valid(), body.o("opts"), obj("sort" to "DESC", "id" to 1)) { srv.productView(it) } }
    api("findProductsByCategoryId") {
        val c = int("categoryId")
        page(valid().filter { it.i("categoryId") == c }, body, obj("sort" to "DESC", "id" to 1)) { srv.productView(it) }
    }
    api("searchProduct") {
        val q = body.s("searchStr")?.trim() ?: ""
        val hits = valid().filter { q.isEmpty() || it.s("name")!!.contains(q, true) || (it.s("explain") ?: "").contains(q, true) }
        val order = body.o("orderBy")?.takeIf { it.size() > 0 } ?: obj("sort" to "DESC", "id" to 1)
        obj("list" to hits.sortedWith(ordering(order)).map { srv.productView(it) }, "count" to hits.size)
    }
    api("findProductById") { srv.productDetail(product(int("id"))) }
    api("findScoreList") {
        val pid = int("productId")
        page(t("scores").find("productId" to pid), body.o("opts")) { s ->
            s.deepCopy().also {
                val u = t("users")[s.i("userId")]!!
                it["user"] = obj("id" to u.i("id"), "nickname" to u.s("nickname"), "photo" to u.s("photo"), "realname" to u.s("realname"))
                it["product"] = t("products")[pid]?.let { p -> srv.productView(p) }
            }
        }
    }
}
