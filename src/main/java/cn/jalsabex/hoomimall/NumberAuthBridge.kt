/*
 * Serves the number_auth channel for MainActivity with the one-click number sign-in SDK: init
 * makes the SDK helper once and hands it the key, checkEnvAvailable and getLoginToken reply when
 * the SDK answers, and the later outcome of the auth page goes to Dart as onLoginResult.
 */
package cn.jalsabex.hoomimall

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Holds at most one SDK helper and one waiting Result per kind of request (environment check,
 * login page); the SDK answers through tokenListener and handleTokenResult pairs each answer with
 * the waiting Result by its code.
 */
class NumberAuthBridge(
    private val activity: MainActivity,
    messenger: BinaryMessenger
) {
    /**
     * In this class the channel only sends calls to Dart (onLoginResult); it is not given
     * onMethodCall as its handler here, so incoming calls reach onMethodCall from its caller.
     */
    private val channel = MethodChannel(messenger, "cn.jalsabex.hoomimall/number_auth")
    private var authHelper: PhoneNumberAuthHelper? = null
    /**
     * A new request of the same kind replaces an unanswered Result here, and only the newest one
     * gets the SDK's answer.
     */
    private var pendingEnvResult: MethodChannel.Result? = null
    private var pendingLoginResult: MethodChannel.Result? = null
    /**
     * Both callbacks move to the UI thread, so handleTokenResult and the pending fields are used
     * from that one thread.
     */
    private val tokenListener = object : TokenResultListener {
        override fun onTokenSuccess(code: String, message: String, token: String?) {
            activity.runOnUiThread { handleTokenResult(true, code, message, token) }
        }

        override fun onTokenFailed(code: String, message: String) {
            activity.runOnUiThread { handleTokenResult(false, code, message, null) }
        }
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> {
                // A missing or whitespace-only key trims to empty and is refused with a success
                // reply whose isSuccess is false, not with an error.
                val secretKey = (call.argument<String>("secretKey") ?: "").trim()
                if (secretKey.isEmpty()) {
                    result.success(
                        mapOf(
                            "isSuccess" to false,
                            "message" to "号码认证密钥不能为空"
                        )
                    )
                    return
                }
                // The helper is made on the first accepted init only; later inits reuse it and
                // just hand it the new key.
                val helper = authHelper
                    ?: PhoneNumberAuthHelper.getInstance(activity, tokenListener).also { authHelper = it }
                helper.setAuthSDKInfo(secretKey)
                result.success(mapOf("isSuccess" to true))
            }

            "checkEnvAvailable" -> {
                // Before a successful init there is no helper, so the call ends here with the
                // not_initialized error.
                val helper = authHelper ?: return notInitialized(result)
                pendingEnvResult = result
                helper.checkEnvAvailable()
            }

            "getLoginToken" -> {
                val helper = authHelper ?: return notInitialized(result)
                // Without a timeout argument the SDK gets 5000; the value is passed on unchanged.
                val timeout = call.argument<Int>("timeout") ?: 5000
                helper.setCheckboxImages("checkbox_checked", "checkbox_unchecked")
                helper.setPageAnimation("number_auth_no_anim", "number_auth_no_anim")
                // This Result waits until the SDK reports the page as shown or failed; the
                // transition is marked as started before the page is asked for.
                pendingLoginResult = result
                activity.markNumberAuthTransitionStart()
                helper.getLoginToken(activity, timeout)
            }

            "quitLoginPage" -> {
                // Before init the helper is null and the call only replies null.
                authHelper?.quitLoginPage()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    private fun notInitialized(result: MethodChannel.Result) {
        result.error("not_initialized", "号码认证尚未初始化", null)
    }

    private fun handleTokenResult(isSuccess: Boolean, code: String, message: String, token: String?) {
        val payload = mapOf("isSuccess" to isSuccess, "code" to code, "message" to message)
        when (code) {
            // Environment codes answer checkEnvAvailable and clear its Result, so a later stray
            // answer finds nothing to answer.
            PhoneNumberAuthHelper.CODE_ENV_AVAILABLE, PhoneNumberAuthHelper.CODE_ENV_UNAVAILABLE -> {
                pendingEnvResult?.success(payload)
                pendingEnvResult = null
            }

            PhoneNumberAuthHelper.CODE_PAGE_SHOWN, PhoneNumberAuthHelper.CODE_PAGE_FAILED -> {
                // Only a failed page ends the transition mark here.
                if (!isSuccess) activity.markNumberAuthTransitionEnd()
                pendingLoginResult?.success(payload)
                pendingLoginResult = null
            }

            else -> {
                // Any other code is a later outcome of the page: for example onTokenFailed with
                // such a code sends isSuccess false, its code and message, and token null, then
                // closes the page.
                channel.invokeMethod("onLoginResult", payload + ("token" to token))
                authHelper?.quitLoginPage()
            }
        }
    }
}
