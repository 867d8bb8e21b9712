/*
 * Starts MainActivity under Robolectric as Android does and gives each test the Dart side.
 */
package cn.jalsabex.hoomimall

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var dart: DartSide

    @Before
    fun startApp() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        dart = DartSide(activity)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until work from a background thread makes [done] true. */
    fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", done())
    }

    fun map(reply: DartSide.Reply) = reply.value as Map<*, *>
}
