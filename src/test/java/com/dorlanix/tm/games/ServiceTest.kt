/*
 * Robolectric tests of ServiceActivity, the chat with the service desk, run against the test
 * server's socket. Before each test the "mall.chat" system property is set to the server's socket
 * base. `chat` builds the screen, keeps its controller and waits until a socket client carries
 * this session, and `close` pauses, stops and destroys each kept screen after the test. Messages
 * are sent through the editor's send action, and replies come from `server.reply`. The tests cover
 * the push of a reply, paging up to older messages with their times hidden within a minute, the
 * refusals, and the socket closing when the screen is left early.
 */
package com.dorlanix.tm.games

import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dorlanix.tm.AppTest
import com.dorlanix.tm.Configure
import com.dorlanix.tm.R
import com.dorlanix.tm.bean.ChatItem
import com.dorlanix.tm.ui.activity.MainActivity
import com.dorlanix.tm.ui.activity.ServiceActivity
import com.dorlanix.tm.ui.adapter.ChatAdapter
import com.dorlanix.tm.util.TimeUtils
import mallserver.reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

class ServiceTest : AppTest() {
    /**
     * Holds the controllers so that `close` tears down every chat screen, even when an assertion
     * failed partway through.
     */
    private val open = ArrayList<ActivityController<ServiceActivity>>()

    @Before
    fun chatHost() { System.setProperty("mall.chat", server.socketBase()) }

    @After
    fun close() = open.forEach { it.pause().stop().destroy() }

    /** The chat screen as started by [i]; it is connected once the desk's socket has this session. */
    private fun chat(i: Intent): ServiceActivity {
        val c = Robolectric.buildActivity(ServiceActivity::class.java, i).setup().also { open += it }
        // Fails with an NPE when the server has no socket. The match is on the handshake's
        // `session` parameter, not on the number of clients.
        waitFor("the socket") { server.socket!!.allClients.any { it.handshakeData.getSingleUrlParam("session") == Configure.SESSION } }
        return c.get()
    }

    private fun rows(a: ServiceActivity) = a.findViewById<RecyclerView>(R.id.recyclerView)
    private fun items(a: ServiceActivity) = (rows(a).adapter as ChatAdapter).data
    /**
     * Returns a holder only for rows that are bound, so callers lay the list out with `shown`
     * first.
     */
    private fun row(a: ServiceActivity, i: Int) = rows(a).findViewHolderForAdapterPosition(i)!!

    private fun send(a: ServiceActivity, text: String) {
        a.findViewById<EditText>(R.id.editContent).setText(text)
        // Sends through the keyboard's send action on the input field.
        a.findViewById<EditText>(R.id.editContent).onEditorAction(EditorInfo.IME_ACTION_SEND)
    }

    @Test
    fun aMessageGoesToTheDeskAndItsReplyComesByThePush() {
        signIn()
        val main = launch(MainActivity::class.java)
        // Selecting the message tab makes the desk button reachable, and the chat intent is then
        // read from `main`.
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.menu_msg
        main.findViewById<View>(R.id.btnKefu).performClick()
        val a = chat(next(main)!!)
        send(a, "你好")
        waitFor("my message") { items(a).size == 1 }
        // A sent message clears the input.
        assertEquals("", a.findViewById<EditText>(R.id.editContent).text.toString())
        server.reply("13800000000", "您好，请问有什么可以帮您")
        waitFor("the reply") { items(a).size == 2 }
        shown(rows(a))
        // The newest item sits at position 0, so the desk's later reply comes before the user's
        // own message.
        assertEquals(listOf(ChatItem.HE, ChatItem.ME), listOf(row(a, 0).itemViewType, row(a, 1).itemViewType))
        assertEquals(listOf("您好，请问有什么可以帮您", "你好"), listOf(0, 1).map { row(a, it).itemView.findViewById<TextView>(R.id.content).text.toString() })
    }

    @Test
    fun olderPagesLoadUpwardsAndTimesWithinAMinuteAreHidden() {
        // The twelve replies exist before sign-in, so the screen starts with history to page
        // through.
        repeat(12) { server.reply("13800000000", "消息${it + 1}") }
        val start = System.currentTimeMillis() - 3600000
        // Dates start an hour back and step 20 s per id, with 600 s added above id 10. Position 0
        // holds id 12, which is 20 s after id 11 but 620 s after id 10, so only positions 0 and 2
        // show a time.
        server.t("messages").rows.forEach { it.addProperty("createDate", start + it.get("id").asLong * 20000 + if (it.get("id").asInt > 10) 600000 else 0) }
        signIn()
        // Set directly so that the screen can start from an empty intent.
        ServiceActivity.session = Configure.SESSION
        val a = chat(Intent())
        waitFor("the newest page") { items(a).size == 10 }
        shown(rows(a))
        // Lets the delayed load of the older page run once the first page is laid out.
        later(1000)
        waitFor("the older page") { items(a).size == 12 }
        shown(rows(a))
        assertEquals((12 downTo 1).map { "消息$it" }, items(a).map { it.data.content })
        val times = (0 until 12).map { row(a, it).itemView.findViewById<TextView>(R.id.time) }
        // A time is shown only where the gap to the newer neighbour exceeds a minute, as the dates
        // above arrange.
        assertEquals(listOf(0, 2), times.indices.filter { times[it].visibility == View.VISIBLE })
        assertEquals(TimeUtils().stampToDate(items(a)[2].data.createDate.toLong()), times[2].text)
        // Rebinding the holder of row 1 after binding row 11 checks that time visibility comes
        // from the data, not from the last row bound.
        listOf(11, 1).forEach { rows(a).adapter!!.bindViewHolder(row(a, it), it) }   // scrolled up to the oldest and back
        assertEquals(View.GONE, times[1].visibility)

        // Sending empty text is refused with a toast instead of a message.
        send(a, "")
        assertEquals("请输入内容", toast())
        a.findViewById<View>(R.id.voice).performClick()
        assertEquals("该功能未开放", toast())
        a.findViewById<View>(R.id.camera).performClick()
        assertEquals("该功能未开放", toast())
    }

    @Test
    fun leavingWhileTheSocketConnectsClosesIt() {
        signIn()
        ServiceActivity.session = Configure.SESSION
        val c = Robolectric.buildActivity(ServiceActivity::class.java, Intent()).setup()
        // `adminId` turning non-zero shows the screen has reached the desk, and the screen is torn
        // down while its socket is still connecting.
        waitFor("the desk") { c.get().adminId != 0 }
        c.pause().stop().destroy()
        // Two seconds of real time let the socket's own thread finish closing before the server's
        // clients are read.
        Thread.sleep(2000)
        assertTrue(server.socket!!.allClients.none { it.handshakeData.getSingleUrlParam("session") == Configure.SESSION })
    }
}
