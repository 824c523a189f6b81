/*
 * Covers the like-request screens: the public list, a request's detail page and the user's own
 * list. Requests are seeded through server calls made as another user: playGame creates a lottery,
 * and startStarOffer attaches a request with content and photos to it. Screens opened from the
 * list get their Intent through a Parcel round trip, so extras must survive parcelling. Tests
 * check posters, countdowns, the heart state per liker, paging, a failing refresh and a recycled
 * row.
 */
package com.dorlanix.tm.games

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.DianZanActivity
import com.dorlanix.tm.ui.activity.DianZanDetailActivity
import com.dorlanix.tm.ui.activity.MyDianZanActivity
import com.dorlanix.tm.util.TimeUtils
import mallserver.Fail
import mallserver.i
import mallserver.now
import mallserver.obj
import mallserver.playGame
import mallserver.set
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DianZanTest : AppTest() {

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)

    private fun row(a: Activity, i: Int): View = list(a).findViewHolderForAdapterPosition(i)!!.itemView

    /** The user [phone] asks for likes [n] times, each with [photos] photos. */
    private fun asks(n: Int, photos: Int = 1, phone: String = "13800000002") {
        val s = server.sessionOf(phone)
        // Each round plays a game scored 50 and attaches request n, numbered from 1, to that
        // lottery.
        repeat(n) {
            val l = server.playGame(phone, 1, 50)
            server.call("UserService/startStarOffer", obj("session" to s, "lotteryId" to l.i("id"),
                "starOffer" to obj("content" to "第${it + 1}个", "photos" to List(photos) { "{base}/files/star1.png" })))
        }
    }

    private fun like(phone: String, starOfferId: Int) =
        server.call("UserService/saveMyStarOffer", obj("session" to server.sessionOf(phone), "starOfferId" to starOfferId))

    /** The screen [from] started, its Intent passed through a Parcel as Android does. */
    private fun <T : Activity> open(from: Activity, cls: Class<T>): T {
        // The Intent is written to a Parcel and read back, with the target's class loader set for
        // custom Parcelable extras, before it is launched.
        val p = Parcel.obtain()
        next(from)!!.writeToParcel(p, 0)
        p.setDataPosition(0)
        val i = Intent.CREATOR.createFromParcel(p).also { it.setExtrasClassLoader(cls.classLoader) }
        assertEquals(cls.name, i.component!!.className)
        return launch(cls, i)
    }

    /** Runs [f] while the server fails every [route] call. */
    private fun failing(route: String, f: () -> Unit) {
        val real = server.routes[route]!!
        server.routes[route] = { throw Fail("网络不给力") }
        // The real handler goes back in finally, even when f throws, so later calls reach the
        // server as before.
        try { f() } finally { server.routes[route] = real }
    }

    private fun photos(v: View, vararg ids: Int) = ids.map { v.findViewById<LinearLayout>(it).childCount }

    @Test
    fun likeRequestsShowTheirPostersAndCountdownsAndALikeChecksTheHeart() {
        signIn(); loadUser()
        // The demo user asks once with ten photos, so the list shows this request beside the
        // seeded one.
        asks(1, 10, "13800000000")
        val a = launch(DianZanActivity::class.java)
        waitFor("the requests") { a.list.size == 2 }
        shown(list(a))
        val seed = a.list[1]
        assertTrue(texts(row(a, 1)).containsAll(listOf("小红", "120", "帮我点个赞吧，谢谢！", TimeUtils().stampToDate(seed.useDate.toLong()))))
        later(1000)
        // One second after the screen shows, the minutes field of the countdown reads 59.
        assertEquals("59", row(a, 1).findViewById<TextView>(R.id.min).text)
        val heart = row(a, 1).findViewById<ImageView>(R.id.dianzan)
        heart.performClick()
        waitFor("the like") { heart.shows(R.mipmap.zan_check) }
        // The like raises the seeded lottery's score from 120 to 121.
        assertEquals(121, server.t("lotterys")[1]!!.i("score"))

        row(a, 0).performClick()
        val detail = open(a, DianZanDetailActivity::class.java)
        assertTrue(texts(detail.window.decorView).containsAll(listOf("演示用户", "50", "第1个")))
        // The ten photos are laid out three per row over three rows, so nine of them are shown.
        assertEquals(listOf(3, 3, 3), photos(detail.window.decorView, R.id.Ll1, R.id.Ll2, R.id.Ll3))
        detail.findViewById<View>(R.id.zan).performClick()
        // Liking one's own request is refused.
        waitFor("the refusal") { toast() == "不能给自己点赞" }

        a.findViewById<View>(R.id.my_dianzan).performClick()
        val mine = open(a, MyDianZanActivity::class.java)
        waitFor("my requests") { mine.list.size == 1 }
        shown(list(mine))
        assertEquals("第1个", row(mine, 0).findViewById<TextView>(R.id.content).text)
        assertEquals(listOf(3, 3, 3), photos(row(mine, 0), R.id.mydianzan_layout_img1, R.id.mydianzan_layout_img2, R.id.mydianzan_layout_img3))
    }

    @Test
    fun requestsLoadByPagesWithTheHeartByWhoLikedAndMineAreFilteredByUser() {
        // User 13800000002 makes eleven requests; offer 1 is then liked by the demo user and by
        // the user who signs in next.
        asks(11)
        like("13800000000", 1)
        like("13800000002", 1)
        signIn("13800000002"); loadUser()
        val a = launch(DianZanActivity::class.java)
        waitFor("the first page") { a.list.size == 10 }
        shown(list(a))
        later(1000)
        waitFor("the second page") { a.list.size == 12 }
        shown(list(a))
        // The heart follows who liked: row 11 shows checked and row 10 unchecked for the signed-in
        // user.
        assertTrue(row(a, 11).findViewById<ImageView>(R.id.dianzan).shows(R.mipmap.zan_check))
        assertTrue(row(a, 10).findViewById<ImageView>(R.id.dianzan).shows(R.mipmap.zan_uncheck))

        val mine = launch(MyDianZanActivity::class.java)
        waitFor("my first page") { mine.list.size == 10 }
        // The list behind may fail its own load-more meanwhile: wait for this screen's refresh to answer.
        failing("UserService/findStarOfferList") { mine.onRefresh(); later(1000); waitFor("the failed refresh") { mine.adapter.isEnableLoadMore } }
        shown(list(mine))
        later(1000)
        waitFor("my second page") { mine.list.size == 11 }
        // The own list holds only requests by the signed-in user.
        assertTrue(mine.list.all { it.user.nickname == "小明" })
    }

    @Test
    fun aRecycledRowShowsItsNewRequestsHeartAndACountdownPastADay() {
        asks(1)
        // The request's use date is set 26 hours ahead, so its countdown runs past a day.
        server.t("lotterys").rows.last { it.has("starOfferId") }["useDate"] = now() + 26 * 3600000L
        like("13800000000", 1)
        signIn(); loadUser()
        val a = launch(DianZanActivity::class.java)
        waitFor("the requests") { a.list.size == 2 }
        shown(list(a))
        val liked = list(a).findViewHolderForAdapterPosition(1)!!
        val heart = liked.itemView.findViewById<ImageView>(R.id.dianzan)
        assertTrue(heart.shows(R.mipmap.zan_check))
        later(500)
        list(a).adapter!!.bindViewHolder(liked, 0)   // the row scrolled away and came back with the newer request
        later(1700)
        // About 2.2 seconds after setting 26 hours, the countdown shows 25 whole hours.
        assertEquals("25", liked.itemView.findViewById<TextView>(R.id.hour).text)
        // The rebound row shows the newer request's own heart, unchecked, rather than keeping the
        // checked heart it had before.
        assertTrue(heart.shows(R.mipmap.zan_uncheck))
    }
}
