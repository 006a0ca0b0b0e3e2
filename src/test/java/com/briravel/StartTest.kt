/*
 * Starts the stub server and launches MainActivity with no stored preferences, so "first_launch"
 * reads true. It waits until the progress bar is gone, then checks the three tab titles and that
 * onboarding was started. It then prints the visible texts and draws the decor view into a PNG.
 * The server stops in finally, even when an assertion fails.
 */
package com.briravel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.briravel.activity.MainActivity
import com.briravel.activity.OnboardingActivity
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app in its host, Robolectric, pointed at the stub server. Prints what the main
 * screen shows and saves a screenshot as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    /**
     * Walks the view tree depth-first. A view that isn't shown, whether hidden itself or through
     * an ancestor, contributes nothing, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun startsTheMainScreen() {
        val server = TestSupport.startServer()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Polls the main looper for up to 15 seconds, since that is where the server replies
            // arrive.
            TestSupport.idleUntil { activity.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
            val tabs = activity.findViewById<TabLayout>(R.id.tabs)
            val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
            // The titles come from the pager adapter's getPageTitle, in its order.
            assertEquals(listOf("Gallery", "Discovery", "About"), titles)
            // The first start opens the onboarding over the main screen.
            val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
            // All started intents are drained. Those with no component are skipped, and the first
            // explicit one must be onboarding.
            val next = started.first { it.component != null }
            assertEquals(OnboardingActivity::class.java.name, next.component!!.className)

            println("Server: ${server.url()}")
            println("Main screen tabs: $titles")
            println("Main screen shows: ${texts(activity.window.decorView)}")
            println("Opened on first start: ${next.component!!.shortClassName}")
            val decor = activity.window.decorView
            // The bitmap takes the decor view's laid-out size.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/main-screen.png")
        } finally {
            server.stop()
        }
    }
}
