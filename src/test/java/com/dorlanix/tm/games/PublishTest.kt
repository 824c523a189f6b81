/*
 * Robolectric tests of PublishDianZanActivity, where a game ticket is published with text and
 * photos. `open` gets a ticket from `server.playGame` and starts the screen through
 * `toPublishDianZan`. `pick` answers the system picker with files written into the cache
 * directory. Each upload is signed through the server's "upyun/signPolicy" route; a test may wrap
 * that route, and `signAgain` restores the saved handler after every test. `stepUntil` runs the
 * main thread one task at a time, so a test can act between two upload answers, where `waitFor`
 * would run through them.
 */
package com.dorlanix.tm.games

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.Mall
import com.dorlanix.tm.R
import com.dorlanix.tm.ui.activity.DianZanActivity
import com.dorlanix.tm.ui.activity.PublishDianZanActivity
import mallserver.file
import mallserver.i
import mallserver.playGame
import mallserver.s
import mallserver.strings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class PublishTest : AppTest() {

    /** Android's permission screen, asked for the storage permission, answers [result]. */
    private fun answer(a: Activity, result: Int) {
        val ask = next(a)!!
        // A permission request surfaces as an intent with this action, and the requested list must
        // hold only the storage permission.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.action)
        val w = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(w.toList(), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        // Feeds back the names and grant results in the extras Activity reads for its permission
        // callback. [result] is given for the single permission.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", w)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    /** Taps publish; the toast it shows at once, if any. */
    private fun publish(a: PublishDianZanActivity): String? {
        // The toast from an earlier tap is cleared, so `toast()` returns null when this tap shows
        // none.
        ShadowToast.reset()
        a.findViewById<View>(R.id.publish).performClick()
        return toast()
    }

    /** Opens the publish screen for a fresh game ticket of the demo user, as toPublishDianZan does. */
    private fun open(level: Int): Pair<PublishDianZanActivity, Int> {
        val lottery = server.playGame("13800000000", level, 80).i("id")!!
        // A bare Activity serves only as the launching context, so the intent built by
        // `toPublishDianZan` can be read back with `next`.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        PublishDianZanActivity.toPublishDianZan(from, lottery, level)
        return launch(PublishDianZanActivity::class.java, next(from)) to lottery
    }

    /** Android's picker answers with [n] image files. */
    private fun pick(a: Activity, n: Int) {
        val asked = next(a)!!
        assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
        // Writes `pick1.png` to `pick<n>.png` into the cache directory, each from
        // `mallserver.png`, and answers with file URIs.
        val uris = (1..n).map { Uri.fromFile(File(a.cacheDir, "pick$it.png").apply { writeBytes(mallserver.png(it)) }) }
        // The first URI seeds the ClipData and the rest are added to it. With n = 10 that is 1 + 9
        // = 10 items, the form a multi-select result takes.
        val clip = ClipData.newRawUri("", uris[0]).also { c -> uris.drop(1).forEach { c.addItem(ClipData.Item(it)) } }
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().also { it.clipData = clip })
    }

    /**
     * Saved when the test object is built, before any test replaces the route, so `signAgain` can
     * put it back.
     */
    private val sign = Mall.server.routes["upyun/signPolicy"]!!

    @After
    fun signAgain() { server.routes["upyun/signPolicy"] = sign }

    /** Runs the main thread's tasks one at a time until [done] holds (waitFor runs all that are due). */
    private fun stepUntil(done: () -> Boolean) {
        val main = shadowOf(Looper.getMainLooper())
        // The loop gives up after 10 seconds (10,000,000,000 ns) of wall time.
        val end = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            assertTrue(System.nanoTime() < end)
            // When nothing is queued it sleeps 5 ms, so background uploads can post their answers.
            // Otherwise it runs exactly one task, so `done` is checked after each one.
            if (main.isIdle) Thread.sleep(5) else main.runOneTask()
        }
    }

    @Test
    fun aLikeRequestWithTextAndPhotosIsPublishedAndListed() {
        signIn()
        // Granting the permission up front sends `goPhoto` straight to the picker. The last test
        // skips this and gets the permission request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val paths = ArrayList<String>()
        // Records the path of each signing request, then delegates to the saved handler, so that
        // the number of distinct paths can be counted later.
        server.routes["upyun/signPolicy"] = { paths += body.s("path")!!; sign() }
        val (a, lottery) = open(2)
        assertEquals("二级赛场", a.findViewById<TextView>(R.id.trackName).text)
        a.findViewById<EditText>(R.id.editContent).setText("帮我点赞")
        a.findViewById<View>(R.id.goPhoto).performClick()
        pick(a, 10)
        val grid = a.findViewById<RecyclerView>(R.id.imagesLl)
        // Ten files were picked but the grid shows 9, and the `goPhoto` button is hidden.
        assertEquals(listOf(View.GONE, View.VISIBLE, 9), listOf(a.findViewById<View>(R.id.goPhoto).visibility, grid.visibility, grid.adapter!!.itemCount))
        assertEquals("请稍等，图片正在上传中", publish(a))
        // Stops after exactly one upload, so the second refusal is checked while some photos are
        // done and others are not.
        stepUntil { a.photos.size == 1 }
        assertEquals("请稍等，图片正在上传中", publish(a))
        waitFor("the uploads") { a.photos.size == 9 }
        // Nine distinct paths means each photo was signed under its own path.
        assertEquals(9, paths.distinct().size)
        publish(a)
        waitFor("the answer") { toast() == "发表求点赞成功，赶紧邀请您的好友来帮您点赞吧" }
        // Lets the delayed close after the success toast run.
        later(1500)
        assertTrue(a.isFinishing)
        val offer = server.t("starOffers").rows.last()
        assertEquals(lottery, offer.i("lotteryId"))
        // The stored offer keeps the screen's photo URLs in the same order.
        assertEquals(a.photos, offer.strings("photos"))
        // Each URL lies under the server's base, and the server holds a file under its last path
        // segment.
        assertTrue(a.photos.all { it.startsWith("${server.base}/") && server.file(it.substringAfterLast("/")) != null })

        val list = launch(DianZanActivity::class.java)
        waitFor("the new request") { list.list.any { it.starOffer.content == "帮我点赞" && it.starOffer.photos.size == 9 } }
    }

    @Test
    fun aFailedUploadIsToldWithoutACrash() {
        signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (a, _) = open(1)
        uploadsFailing {
            a.findViewById<View>(R.id.goPhoto).performClick()
            pick(a, 2)
            toasted("图片上传失败")
            // Both failed files must leave the screen's pending URIs.
            waitFor("both failures") { a.uris.isEmpty() }
        }
        assertTrue(a.photos.isEmpty())
        // After the failures `goPhoto` shows again, so photos can be chosen anew.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.goPhoto).visibility)
    }

    @Test
    fun publishingAsksForTextThenPhotosAndPickingWaitsForThePermission() {
        signIn()
        val (a, _) = open(9)
        // Level 9 gives the track name an empty text, unlike level 2 in the first test.
        assertEquals("", a.findViewById<TextView>(R.id.trackName).text)
        assertEquals("说点什么吧", publish(a))
        a.findViewById<EditText>(R.id.editContent).setText("帮我点赞")
        assertEquals("不晒个照吗", publish(a))
        a.findViewById<View>(R.id.goPhoto).performClick()
        answer(a, PackageManager.PERMISSION_DENIED)
        // A denied permission starts no picker at all.
        assertNull(next(a))
        a.findViewById<View>(R.id.goPhoto).performClick()
        answer(a, PackageManager.PERMISSION_GRANTED)
        assertEquals(Intent.ACTION_GET_CONTENT, next(a)!!.action)
    }
}
