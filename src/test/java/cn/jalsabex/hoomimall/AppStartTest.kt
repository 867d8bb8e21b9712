/*
 * Checks that starting MainActivity wires each channel: one known method on each gets an answer
 * that is not notImplemented, an unknown method gets notImplemented, and both event channels
 * accept listen at once. A second test shows that isZhuoyiTong follows the device's build
 * fingerprint.
 */
package cn.jalsabex.hoomimall

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    private val runtime = "cn.jalsabex.hoomimall/runtime_environment"

    @Test
    fun startRegistersEveryChannelAndTheScannerPlugin() {
        val known = mapOf(
            runtime to "isZhuoyiTong",
            "init.flutter.dev" to "ccbPay",
            "cn.jalsabex.hoomimall/amap_geo" to "reverseGeocode",
            "cn.jalsabex.hoomimall/crash_reporter" to "init",
            "cn.jalsabex.hoomimall/number_auth" to "quitLoginPage",
            "cn.jalsabex.hoomimall/sms_code_autofill" to "stopListening",
            "cn.jalsabex.hoomimall/upgrade" to "startDownload",
            "cn.jalsabex.hoomimall/coupon_scanner" to "parseImage",
        )
        for ((channel, method) in known) {
            // An empty map lets methods that read arguments run; some reply from a background
            // thread, so the test waits for done.
            val reply = dart.call(channel, method, emptyMap<String, Any>())
            await { reply.done }
            assertTrue(channel, !reply.notImplemented)
            assertTrue(channel, dart.call(channel, "unknown").notImplemented)
        }
        // listen is answered during the call itself, with no looper run.
        assertTrue(dart.call("cn.jalsabex.hoomimall/sms_code_autofill/events", "listen").done)
        assertTrue(dart.call("cn.jalsabex.hoomimall/upgrade/events", "listen").done)
    }

    @Test
    fun runtimeCheckIsFalseOnAPlainDeviceAndTrueWithABuildMarker() {
        assertEquals(false, dart.call(runtime, "isZhuoyiTong").value)
        // The same call answers differently after the fingerprint changes, so the check reads the
        // build values on each call.
        ShadowBuild.setFingerprint("vendor/zyt/device:15/user")
        assertEquals(true, dart.call(runtime, "isZhuoyiTong").value)
    }
}
