/*
 * The start (not a test: `mvn test` alone does not run it). Robolectric creates MainActivity
 * through create/start/resume; the Flutter stand-in builds the engine and calls
 * configureFlutterEngine. Then this plays the Dart side: it listens to both event channels, sends
 * each line `<channel> <method> <JSON arguments>` of the file named by -Dcalls as a method call,
 * and prints every reply, event and call that the app sends back. Activities of this app that a
 * call starts are opened as Android would; others are printed. At the end the clock runs on two
 * minutes, so the app's delayed fallbacks and timeouts show too.
 *
 *   mvn -q test -Dtest=StartExample -Dcalls=example/calls.txt
 */
package cn.jalsabex.hoomimall

import android.Manifest
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        // The user allowed the camera and SMS before, so the scanner and SMS autofill can run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECEIVE_SMS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        val dart = DartSide(activity, printAll = true)
        dart.listen("cn.jalsabex.hoomimall/sms_code_autofill/events")
        dart.listen("cn.jalsabex.hoomimall/upgrade/events")
        for (line in File(System.getProperty("calls")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            val reply = dart.call(parts[0], parts[1], parts.getOrNull(2)?.let { plain(JSONTokener(it).nextValue()) })
            // Replies that come from a background thread or the main looper: wait up to 3 s.
            val until = System.currentTimeMillis() + 3_000
            while (!reply.done && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                openStartedActivities(activity)
                Thread.sleep(20)
            }
            if (!reply.done) println("reply        ${parts[0]} ${parts[1]}: (none yet)")
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
    }

    private fun openStartedActivities(activity: MainActivity) {
        while (true) {
            val intent = shadowOf(activity.application).nextStartedActivity ?: shadowOf(activity).nextStartedActivity ?: return
            val target = intent.component?.className
            println("started      ${target ?: intent}")
            if (target != null && target != MainActivity::class.java.name) {
                Robolectric.buildActivity(Class.forName(target).asSubclass(android.app.Activity::class.java), intent).setup()
            }
        }
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
