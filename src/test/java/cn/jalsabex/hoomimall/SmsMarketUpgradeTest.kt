/*
 * Covers three channels of the main activity: SMS code autofill, opening an app market, and
 * downloading and installing an upgrade APK. The SMS test feeds hand-built PDUs through the
 * SMS_RECEIVED broadcast and reads the events stream. It covers a refused permission, a six-digit
 * code, an unmatched message, the listening timeout and stopListening. The market test registers
 * two market activities and checks that the one for the device brand is chosen. download serves a
 * 20,000-byte APK from a local HTTP server and returns the events up to the first final status;
 * both upgrade tests use it.
 */
package cn.jalsabex.hoomimall

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmsMarketUpgradeTest : AppTest() {
    private val sms = "cn.jalsabex.hoomimall/sms_code_autofill"
    private val upgrade = "cn.jalsabex.hoomimall/upgrade"

    /** An SMS_RECEIVED broadcast with one GSM deliver PDU holding [body] in UCS-2. */
    private fun receiveSms(body: String) {
        // UTF-16BE writes two bytes per character and no byte-order mark. For example, 验证码 111111
        // has 10 characters, so 20 bytes, and that count becomes the header's last entry.
        val text = body.toByteArray(Charsets.UTF_16BE)
        // The last entry is the text's byte count; toByte keeps only the low 8 bits, so a body
        // over 127 characters (256 bytes or more) would wrap to a wrong length.
        val header = intArrayOf(0x00, 0x04, 0x04, 0x81, 0x21, 0x43, 0x00, 0x08, 0x62, 0x21, 0x81, 0x01, 0x23, 0x45, 0x23, text.size)
        val pdu = header.map { it.toByte() }.toByteArray() + text
        // The format extra tells the platform's SMS parser to read each PDU as a 3GPP one.
        activity.sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        idle()
    }

    @Test
    fun smsAutofillAsksForThePermissionThenSendsCodeUnmatchedAndTimeout() {
        dart.listen("$sms/events")
        val denied = dart.call(sms, "startListening")
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Robolectric records the permission request without answering it, so the test delivers
        // the refusal itself. The pending startListening reply only completes after that.
        activity.onRequestPermissionsResult(3001, arrayOf(Manifest.permission.RECEIVE_SMS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, map(denied)["isSuccess"])

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECEIVE_SMS)
        assertEquals(true, map(dart.call(sms, "startListening"))["isSuccess"])
        receiveSms("您的验证码是 482913，5分钟内有效")
        // Only the six digits are sent as the code; the 5 of 5分钟 is not taken.
        assertEquals("482913", (dart.events("$sms/events").last() as Map<*, *>)["code"])
        // After a code has been sent, a further message adds no event until startListening is
        // called again.
        receiveSms("验证码 111111")
        assertEquals(1, dart.events("$sms/events").size)

        dart.call(sms, "startListening")
        receiveSms("您的验证码已发送，请查收")
        assertEquals("unmatched", (dart.events("$sms/events").last() as Map<*, *>)["status"])
        // An unmatched message does not end listening: 90 seconds of looper time still produce a
        // timeout event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        assertEquals("timeout", (dart.events("$sms/events").last() as Map<*, *>)["status"])

        dart.call(sms, "startListening")
        dart.call(sms, "stopListening")
        receiveSms("验证码 222222")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        // Three events in all (the code, unmatched and timeout). stopListening drops both the
        // later SMS and its timer.
        assertEquals(3, dart.events("$sms/events").size)
    }

    @Test
    fun jumpToMarketOpensTheBrandsMarketFirstOrAnswersFalse() {
        // checkActivities(true) makes startActivity throw when no activity matches, so with no
        // market installed the call answers false instead of recording a started intent.
        shadowOf(activity.application).checkActivities(true)
        ShadowBuild.setBrand("OPPO")
        assertEquals(false, dart.call(upgrade, "jumpToMarket").value)
        // Both markets handle market: links. With the brand set to OPPO the heytap one must be
        // picked, even though the xiaomi one is registered first.
        for (market in listOf("com.xiaomi.market", "com.heytap.market")) {
            val component = ComponentName(market, "$market.Details")
            shadowOf(activity.packageManager).addActivityIfNotPresent(component)
            shadowOf(activity.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("market")
            })
        }
        assertEquals(true, dart.call(upgrade, "jumpToMarket").value)
        assertEquals("com.heytap.market", shadowOf(activity).nextStartedActivity.`package`)
    }

    private fun status(event: Any?) = (event as Map<*, *>)["status"]

    /** The events of one download, up to the installer, the install permission step or an error. */
    private fun download(path: String, installAllowed: Boolean): List<Any?> {
        // FileProvider caches its roots statically; each Robolectric test has new app folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Each byte is its index modulo 256, which gives a known size of 20,000 bytes.
        val apk = ByteArray(20_000) { it.toByte() }
        // Port 0 lets the system pick a free port, which the URL below reads back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/app.apk"
            // A length of -1 sends the 404 with no body, which ends that download in an error
            // event.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) apk.size.toLong() else -1)
            if (found) exchange.responseBody.write(apk)
            exchange.close()
        }
        server.start()
        try {
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(installAllowed)
            // Events are counted before the call, so a second download in the same test sees only
            // its own events.
            val before = dart.events("$upgrade/events").size
            dart.call(upgrade, "startDownload", mapOf("url" to "http://127.0.0.1:${server.address.port}$path", "fileName" to "app"))
            val events = { dart.events("$upgrade/events").drop(before) }
            // Any of these three statuses ends one download; the downloading progress events come
            // before it.
            await { events().any { status(it) in listOf("installing", "install_permission_required", "error") } }
            return events()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun startDownloadSendsProgressAndOpensTheInstallerThroughTheFileProvider() {
        assertEquals("invalid_url", dart.call(upgrade, "startDownload", mapOf("url" to " ")).errorCode)
        dart.listen("$upgrade/events")
        val events = download("/app.apk", installAllowed = true)
        // The last progress event must report the full 20,000 bytes.
        assertEquals(20_000L, (events.last { status(it) == "downloading" } as Map<*, *>)["currentLength"])
        assertEquals("installing", status(events.last()))
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is shared as a content URI under the .upgrade.fileprovider authority, with an
        // /upgrade segment before the file name.
        assertEquals("content://cn.jalsabex.hoomimall.upgrade.fileprovider", installer.data.toString().substringBeforeLast("/upgrade"))
        // A 404 from the server ends the download in an error event.
        assertEquals("error", status(download("/missing.apk", installAllowed = true).last()))
    }

    @Test
    fun startDownloadWithoutInstallPermissionAsksThenInstallsOnResume() {
        dart.listen("$upgrade/events")
        assertEquals("install_permission_required", status(download("/app.apk", installAllowed = false).last()))
        // Without the install permission the app opens the unknown-sources settings screen for
        // itself.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Once the permission is granted, returning to the activity installs the file already
        // downloaded, named app.apk from the fileName app, without a second download.
        controller.pause().resume()
        idle()
        assertEquals("installing", status(dart.events("$upgrade/events").last()))
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().endsWith("/app.apk"))
    }
}
