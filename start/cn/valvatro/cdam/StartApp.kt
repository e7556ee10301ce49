/*
 * Follows the app from its splash screen through up to five started screens, then dumps the last
 * one. Each round settles the main looper, taps the first-start guide if it shows, and builds
 * whatever activity was started next from its intent. The final screen's visible texts are printed
 * and its decor view is drawn into a PNG. A dialog that is still showing gets its texts printed
 * too.
 */
package cn.valvatro.cdam

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.valvatro.cdam.feature.entrance.SplashActivity
import cn.valvatro.cdam.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command (README): runs the Application and the launcher under Robolectric against
 * the stand-in server, follows the screens it opens, prints their texts and writes a picture of
 * the last one to target/start-screen.png (pom.xml passes the path).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        StubServer.start()
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A round with nothing started just moves to the next round, so a screen that starts its
        // successor late still gets more settling; five rounds bound the chain.
        repeat(5) {
            settle()
            // On a first start the guide shows: tap its page as a user would.
            activity.findViewById<ViewPager>(R.id.vp_guide)?.let { it.getChildAt(it.currentItem).performClick() }
            settle()
            // Robolectric only records started activities; this pops the next recorded intent, or
            // gives null when there is none.
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        settle()
        println("== screen: ${activity.javaClass.simpleName}")
        val root = activity.window.decorView
        texts(root).forEach { println("  $it") }
        // coerceAtLeast(1) is needed because createBitmap throws on a zero width or height, as for
        // a decor view that was never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("cdam.screen"))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("== dialog")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        println("== picture: ${out.absolutePath}")
    }

    /**
     * This takes about two seconds of wall time: each sleep gives background threads time to
     * finish and post back, and each idle runs what they posted.
     */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    /**
     * Walks depth first. An invisible or gone view hides its whole subtree, and blank texts are
     * dropped, so a layout holding a TextView A, a gone TextView B and an empty Button gives [A].
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
