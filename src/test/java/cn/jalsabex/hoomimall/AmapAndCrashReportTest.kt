/*
 * Checks two channels of a running MainActivity through DartSide. For amap_geo, reverseGeocode
 * fails until configure is sent with hasAgree true, then answers province, city, district and
 * address for known points and errors for an unknown point or missing latitude. For
 * crash_reporter, init refuses a blank app id, and setUserId and putUserData reach Bugly's
 * CrashReport only with non-blank values.
 */
package cn.jalsabex.hoomimall

import com.tencent.bugly.crashreport.CrashReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AmapAndCrashReportTest : AppTest() {
    private val amap = "cn.jalsabex.hoomimall/amap_geo"
    private val crash = "cn.jalsabex.hoomimall/crash_reporter"

    private fun configure(hasAgree: Boolean) = dart.call(
        amap, "configure",
        mapOf("androidKey" to "key", "hasContains" to true, "hasShow" to true, "hasAgree" to hasAgree)
    )

    /**
     * The answer can come after main-looper work, so the looper is run before the Reply is read.
     */
    private fun reverseGeocode(args: Map<String, Any>) = dart.call(amap, "reverseGeocode", args).also { idle() }

    @Test
    fun reverseGeocodeAnswersTheNearbyPlaceOrFails() {
        val westLake = mapOf("latitude" to 30.2595, "longitude" to 120.1392)
        // The same coordinates fail while hasAgree is false and resolve once it is true.
        configure(hasAgree = false)
        assertEquals("reverse_geocode_failed", reverseGeocode(westLake).errorCode)
        configure(hasAgree = true)
        val place = map(reverseGeocode(westLake))
        assertEquals(listOf("浙江省", "杭州市", "西湖区"), listOf(place["province"], place["city"], place["district"]))
        assertEquals("浙江省杭州市西湖区北山街1号", place["address"])
        assertEquals("上海市", map(reverseGeocode(mapOf("latitude" to 31.23, "longitude" to 121.47)))["city"])
        // A point with no known place fails, while a missing latitude is refused earlier as
        // invalid_args.
        assertEquals("reverse_geocode_failed", reverseGeocode(mapOf("latitude" to 0.5, "longitude" to 0.5)).errorCode)
        assertEquals("invalid_args", reverseGeocode(mapOf("longitude" to 120.1)).errorCode)
    }

    @Test
    fun crashReporterInitsBuglyAndPassesOnlyNonBlankValues() {
        assertEquals(false, map(dart.call(crash, "init", mapOf("androidAppId" to " ")))["isSuccess"])
        assertEquals(true, map(dart.call(crash, "init", mapOf("androidAppId" to "app-id")))["isSuccess"])
        dart.call(crash, "setUserId", mapOf("userId" to "user-1"))
        // A blank id is ignored, so the user id set just before stays.
        dart.call(crash, "setUserId", mapOf("userId" to " "))
        assertEquals("user-1", CrashReport.getUserId())
        dart.call(crash, "putUserData", mapOf("key" to "level", "value" to "gold"))
        // A blank value is not stored, so reading that key gives null.
        dart.call(crash, "putUserData", mapOf("key" to "empty", "value" to " "))
        assertEquals("gold", CrashReport.getUserData(activity, "level"))
        assertNull(CrashReport.getUserData(activity, "empty"))
        // postException replies with a null value.
        assertEquals(null, dart.call(crash, "postException", mapOf("crash_message" to "m", "crash_detail" to "d")).value)
    }
}
