/*
 * Exercises the payment methods on the init.flutter.dev channel against the bank SDK classes. The
 * first test follows one CCB payment end to end. The cashier activity opens and its content is
 * wrapped with a return control and a script. The bank's deep link comes back through
 * CcbPayReturnActivity to MainActivity. The Dart reply completes only when ResultActivity hands
 * the query parameters to the pending listener. The second test covers refused arguments, the
 * one-payment-at-a-time rule and the empty-map fallback after a resume or a timeout. The third
 * swaps the ZJRCU singleton to get a paid answer.
 */
package cn.jalsabex.hoomimall

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.ccb.ccbnetpay.activity.CcbH5PayActivity
import com.ccb.ccbnetpay.activity.appresult.ResultActivity
import com.yitong.zjrcu.pay_sdk.ZjrcuPay
import com.yitong.zjrcu.pay_sdk.callback.ZjrcPayCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PaymentTest : AppTest() {
    private val channel = "init.flutter.dev"

    @Test
    fun ccbPayOpensTheCashierWithItsHeaderAndAnswersTheBankReturn() {
        val reply = dart.call(channel, "ccbPay", mapOf("params" to "ORDERID=1002"))
        val cashierIntent = shadowOf(activity).nextStartedActivity
        assertEquals(CcbH5PayActivity::class.java.name, cashierIntent.component!!.className)
        // The main activity is paused while the cashier is in front. Resuming it below with the
        // bank's intent must not complete the reply by itself.
        controller.pause()
        val cashier = Robolectric.buildActivity(CcbH5PayActivity::class.java, cashierIntent).setup().get()
        idle()
        // The cashier content is expected to be a LinearLayout whose third child is a FrameLayout
        // holding the WebView. Changing the order of the added views breaks these casts.
        val content = cashier.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val webView = (content.getChildAt(2) as FrameLayout).getChildAt(0) as WebView
        // The script that hides the bank page's own return control must be the last JavaScript run
        // on the WebView.
        assertEquals(CcbH5Navigation.HIDE_BANK_RETURN, shadowOf(webView).lastEvaluatedJavascript)
        content.findViewWithTag<View>("jalsabex_ccb_cashier_return").performClick()
        assertTrue(cashier.isFinishing)

        // The query of this return link becomes the reply map; for example, SUCCESS=Y&ORDERID=1002
        // gives {SUCCESS=Y, ORDERID=1002}.
        val bankReturn = Intent(Intent.ACTION_VIEW, Uri.parse("comccbpayYOURMERCHANTIDhoomi://pay?SUCCESS=Y&ORDERID=1002"))
        val returnActivity = Robolectric.buildActivity(CcbPayReturnActivity::class.java, bankReturn).setup().get()
        val toMain = shadowOf(returnActivity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        controller.newIntent(toMain).resume()
        val toResult = shadowOf(activity).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, toResult.component!!.className)
        // MainActivity only forwards the return to ResultActivity, so the Dart reply is still open
        // at this point.
        assertFalse(reply.done)
        Robolectric.buildActivity(ResultActivity::class.java, toResult).setup()
        assertEquals(mapOf("SUCCESS" to "Y", "ORDERID" to "1002"), reply.value)
    }

    @Test
    fun ccbPayRefusesBlankParamsAndASecondCallAndFallsBackWithoutCallback() {
        // Whitespace-only params are refused before any payment starts.
        assertEquals("invalid_args", dart.call(channel, "ccbPay", mapOf("params" to " ")).errorCode)
        val returned = dart.call(channel, "ccbPay", mapOf("params" to "ORDERID=1"))
        // While the ORDERID=1 payment is open, a second call is refused rather than replacing it.
        assertEquals("payment_in_progress", dart.call(channel, "ccbPay", mapOf("params" to "ORDERID=2")).errorCode)
        // A pause and resume with no bank return completes the open reply with an empty map within
        // three seconds of looper time.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(emptyMap<String, String>(), returned.value)

        val neverLeft = dart.call(channel, "ccbPay", mapOf("params" to "ORDERID=3"))
        // Without any pause the reply is still open at 44 seconds and has the empty map by 45, so
        // the fallback timeout lies in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        assertFalse(neverLeft.done)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(emptyMap<String, String>(), neverLeft.value)
    }

    @Test
    fun hulianPayAnswersUnpaidUnlessTheBankPays() {
        val args = mapOf("params" to "order=1001")
        // With the default instance, which always answers unpaid, the call fails with this error
        // code.
        assertEquals("调用失败", dart.call(channel, "hulianPay", args).errorCode)
        // Replaces the private static singleton, so getInstance returns a subclass that pays at
        // once and puts the params under the key order. The reply carries that string back.
        ReflectionHelpers.setStaticField(ZjrcuPay::class.java, "instance", object : ZjrcuPay() {
            override fun startZjrcPay(params: String, callback: ZjrcPayCallback) =
                callback.onSuccess(Bundle().apply { putString("order", params) })
        })
        try {
            assertEquals("order=1001", dart.call(channel, "hulianPay", args).value)
        } finally {
            // The static outlives this test; resetting it to null lets getInstance build the
            // unpaid default again for later tests.
            ReflectionHelpers.setStaticField(ZjrcuPay::class.java, "instance", null)
        }
    }
}
