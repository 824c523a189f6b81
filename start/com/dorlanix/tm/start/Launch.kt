// The start: launches the app from its launcher activity under Robolectric (the app's host here), as a
// phone would, against the stand-in mall server of stubs/server; prints the texts of the screen it
// reaches and saves a screenshot of it. It is run by the README's start command, not by the tests.
package com.dorlanix.tm.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorlanix.tm.R
import mallserver.MallServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * GraphicsMode NATIVE makes root.draw paint real pixels into the bitmap below. The qualifiers fix
 * the screen at 360 by 640 dp at xxhdpi (density 3), which is 1080 by 1920 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class Launch {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Robolectric only records the intent each screen starts. nextStartedActivity takes that
        // intent from the shadow, and start builds its activity, so the splash, guide and main
        // screens run in turn.
        val splash = start(launcher)
        val guide = start(shadowOf(splash).nextStartedActivity)
        val pager = guide.findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = pager.adapter!!.count - 1
        guide.findViewById<View>(R.id.goMain).performClick()
        val main = start(shadowOf(guide).nextStartedActivity)
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Polls for up to ten seconds until the grid holds two items. Each pass runs the main
        // looper's queued work, then sleeps 10 ms so other threads can deliver results. A missing
        // grid or adapter counts as zero items, so the loop then lasts the full ten seconds.
        val deadline = System.currentTimeMillis() + 10000
        while ((grid?.adapter?.itemCount ?: 0) < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val root = main.window.decorView
        println("Screen: " + main.javaClass.simpleName)
        texts(root).forEach { println("  " + it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + png.absolutePath)
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The idle afterwards
     * runs the work it posted while starting, before the caller reads its views.
     */
    private fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Collects visible, non-blank texts depth first in child order. A view that is not shown, or
     * lies wholly outside the window, yields nothing for itself or its subtree.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // server.start() returns the port, and both properties are set before runClasses so
            // the run sees them. The exit code is 0 only if every test passed.
            val server = MallServer()
            System.setProperty("mall.base", "http://127.0.0.1:" + server.start())
            System.setProperty("mall.images", server.base)
            val result = JUnitCore.runClasses(Launch::class.java)
            result.failures.forEach { println(it.trace) }
            server.stop()
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
