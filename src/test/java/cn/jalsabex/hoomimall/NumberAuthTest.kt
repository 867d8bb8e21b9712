/*
 * Drives the number sign-in method channel from the Dart side against the sign-in SDK classes. It
 * first checks that a whitespace-only key is refused and that getLoginToken fails before a
 * successful init. It then makes two passes through the login page: one ends in a token, the other
 * is closed and cancelled. openLoginPage requests a token, builds the page activity that
 * MainActivity started, and checks the activity's pending-transition flag goes from true to false
 * across that step. loginResults collects every onLoginResult call sent back to Dart.
 */
package cn.jalsabex.hoomimall

import android.view.View
import android.widget.CheckBox
import com.mobile.auth.gatewayauth.LoginAuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NumberAuthTest : AppTest() {
    private val channel = "cn.jalsabex.hoomimall/number_auth"

    /**
     * Reads a private field of the activity by its name, so renaming that field breaks this test
     * at run time, not at compile time.
     */
    private fun transitionPending(): Boolean = ReflectionHelpers.getField(activity, "numberAuthTransitionPending")

    private fun openLoginPage(): LoginAuthActivity {
        val reply = dart.call(channel, "getLoginToken", mapOf("timeout" to 3000))
        assertTrue(transitionPending())
        val page = Robolectric.buildActivity(LoginAuthActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertFalse(transitionPending())
        assertEquals(true, map(reply)["isSuccess"])
        return page
    }

    private fun loginResults() = dart.received.filter { it.first == channel && it.second == "onLoginResult" }.map { it.third as Map<*, *> }

    @Test
    fun signInSendsATokenAndCloseSendsACancel() {
        // A secret key of only a space counts as no key, so init fails and the following
        // getLoginToken answers not_initialized instead of opening a page.
        assertEquals(false, map(dart.call(channel, "init", mapOf("secretKey" to " ")))["isSuccess"])
        assertEquals("not_initialized", dart.call(channel, "getLoginToken", mapOf("timeout" to 3000)).errorCode)
        assertEquals(true, map(dart.call(channel, "init", mapOf("secretKey" to "key")))["isSuccess"])
        assertEquals(true, map(dart.call(channel, "checkEnvAvailable"))["isSuccess"])

        val page = openLoginPage()
        val decor = page.window.decorView
        decor.findViewWithTag<View>("signIn").performClick()
        assertTrue("no token without the privacy box ticked", loginResults().isEmpty())
        decor.findViewWithTag<CheckBox>("privacy").isChecked = true
        decor.findViewWithTag<View>("signIn").performClick()
        // single() also proves the earlier click with the box unticked sent no result at all.
        assertEquals(true, loginResults().single()["isSuccess"])
        assertTrue((loginResults().single()["token"] as String).isNotBlank())
        assertTrue(page.isFinishing)

        val second = openLoginPage()
        second.window.decorView.findViewWithTag<View>("close").performClick()
        // last() is needed because the first pass's token result is still in the received list.
        assertEquals(false, loginResults().last()["isSuccess"])
        assertTrue(second.isFinishing)
    }
}
