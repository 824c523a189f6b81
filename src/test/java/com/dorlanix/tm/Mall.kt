package com.dorlanix.tm

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import mallserver.MallServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The stand-in mall server that every test talks to; the app finds it through the mall.base setting. */
object Mall {
    val server = MallServer().also {
        System.setProperty("mall.base", "http://127.0.0.1:" + it.start())
        System.setProperty("mall.images", it.base)
    }
}

/** A test of the app's jobs, each starting from the stand-in's seed data and signed out. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server get() = Mall.server

    @Before
    fun fresh() {
        server.reset()
        Configure.SESSION = ""
        Configure.CALLBACK = null
        App.user = null
    }

    /** Signs the seeded demo user in, as a finished login leaves it. */
    fun signIn(phone: String = "13800000000") {
        val session = server.sessionOf(phone)
        Configure.SESSION = session
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().packageName + "_preferences", 0)
                .edit().putString("session", session).commit()
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val i = intent ?: Intent()
        i.setClass(RuntimeEnvironment.getApplication(), cls)
        val a = Robolectric.buildActivity(cls, i).setup().get()
        idle()
        return a
    }

    /** Runs what the server's answers posted to the main thread until [done] holds. */
    fun waitFor(what: String = "the condition", done: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            assertTrue("timed out waiting for $what", System.nanoTime() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs [f] while every upload fails: the mall.upload setting points at a port nothing answers. */
    fun uploadsFailing(f: () -> Unit) {
        System.setProperty("mall.upload", "http://127.0.0.1:1/upload")
        try { f() } finally { System.clearProperty("mall.upload") }
    }

    fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    fun opened(a: Activity) = next(a)?.component?.className

    fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /** Waits for the toast [msg]. */
    fun toasted(msg: String) = waitFor("toast $msg") { toast() == msg }

    /** The text of the latest toast, a plain one or the app's centered one. */
    fun toast(): String? = ShadowToast.getLatestToast()?.let { t ->
        ShadowToast.getTextOfLatestToast() ?: t.view?.let { texts(it).joinToString(" ") }
    }

    fun dialogTexts(): List<String> = (ShadowDialog.getLatestDialog() as Dialog?)?.window?.decorView?.let { texts(it) } ?: emptyList()

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
