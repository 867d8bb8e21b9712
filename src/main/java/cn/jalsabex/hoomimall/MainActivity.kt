/*
 * Hosts the Flutter UI and answers its platform-channel calls for two bank payment SDKs, reverse
 * geocoding, crash reporting, number login, SMS verification-code autofill and in-app APK
 * upgrades. configureFlutterEngine binds every MethodChannel and EventChannel to handlers here,
 * and the lifecycle overrides (onNewIntent, onResume, onPause, onRequestPermissionsResult) drive
 * the flows that outlive one call. A bank payment is tracked by pendingCcbPayResult plus an
 * attempt counter, so only the first of the SDK callback, the 45-second launch fallback or the
 * 3-second return fallback replies. Upgrades download on one background thread keyed by a session
 * id, report progress on the main thread and keep the file awaiting install in SharedPreferences.
 * SMS autofill listens for up to 90 seconds and pushes any found code through its own event
 * stream.
 */
package cn.jalsabex.hoomimall

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import cn.jalsabex.hoomimall.scanner.CouponScannerPlugin
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.IReGeoLocationCallback
import com.ccb.ccbnetpay.activity.appresult.ResultActivity
import com.ccb.ccbnetpay.message.CcbPayResultListener
import com.ccb.ccbnetpay.platform.CcbPayPlatform
import com.ccb.ccbnetpay.platform.Platform
import com.tencent.bugly.crashreport.CrashReport
import com.yitong.zjrcu.pay_sdk.ZjrcuPay
import com.yitong.zjrcu.pay_sdk.callback.ZjrcPayCallback
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class MainActivity : FlutterActivity() {
    /**
     * Sink for upgrade progress, set by the stream's onListen and cleared by onCancel; while null,
     * sendUpgradeEvent drops every payload.
     */
    private var upgradeEventSink: EventChannel.EventSink? = null
    /**
     * Sink for SMS autofill events; like upgradeEventSink, events sent while no Dart listener is
     * attached are dropped.
     */
    private var smsCodeAutofillEventSink: EventChannel.EventSink? = null
    /**
     * The 45-second fallback armed after pay(); completeCcbPay removes it from mainHandler so it
     * cannot fire after a reply.
     */
    private var ccbPayLaunchRunnable: Runnable? = null
    /**
     * Incremented once per accepted ccbPay call; completeCcbPay ignores any callback or timer
     * carrying an older id.
     */
    private var ccbPayAttemptId: Long = 0
    /**
     * Downloaded APK waiting to be installed, mirrored into SharedPreferences by
     * persistPendingInstallState so it survives recreation of this activity.
     */
    private var pendingInstallFile: File? = null
    /**
     * Handle to the running download task, cancelled with interruption when a new download starts
     * and in onDestroy.
     */
    private var upgradeFuture: Future<*>? = null
    /**
     * Written on the main thread and read inside the download loop on the executor thread;
     * volatile makes a new session id visible there so a superseded download stops.
     */
    @Volatile
    private var activeSessionId: String? = null
    /**
     * True while the user was sent to the unknown-sources settings screen; onResume uses it to
     * retry the install once permission is granted.
     */
    private var waitingForInstallPermission = false
    /**
     * Non-null means a bank payment is in flight and its Flutter reply is still owed; a second
     * ccbPay call is rejected while it is set.
     */
    private var pendingCcbPayResult: MethodChannel.Result? = null
    /**
     * Set in onPause while a payment is pending; it stops the launch fallback from firing and
     * makes onResume arm the return fallback.
     */
    private var ccbPayLeftActivity = false
    /**
     * Set when the user comes back after leaving during a payment; a new ccbPay call then finishes
     * that stale attempt first instead of rejecting.
     */
    private var ccbPayReturned = false
    /**
     * The 3-second timer armed in onResume; replaced on each resume and removed in onPause and
     * completeCcbPay.
     */
    private var ccbPayReturnRunnable: Runnable? = null
    /**
     * Registered on the Application rather than this activity so it sees every activity the
     * process creates, including the SDK screens; unregistered in onDestroy.
     */
    private var numberAuthActivityLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * Toggled by the public mark methods; while true, onPause suppresses the exit animation of
     * this activity.
     */
    private var numberAuthTransitionPending = false
    /**
     * Holds the startListening reply while the permission dialog is open; non-null blocks a second
     * permission request.
     */
    private var pendingSmsPermissionResult: MethodChannel.Result? = null
    private var smsBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Tracks registration separately from the receiver field so unregistering twice is harmless.
     */
    private var isSmsBroadcastReceiverRegistered = false
    /**
     * Assigned in configureFlutterEngine; the number-auth channel handler reads it, so that
     * handler relies on engine configuration having run.
     */
    private lateinit var numberAuthBridge: NumberAuthBridge
    /**
     * Channel names must match the Dart side exactly; the two names ending in /events carry
     * streams pushed from here rather than calls.
     */
    private val initChannelName = "init.flutter.dev"
    private val amapGeoChannelName = "cn.jalsabex.hoomimall/amap_geo"
    private val crashReporterChannelName = "cn.jalsabex.hoomimall/crash_reporter"
    private val numberAuthChannelName = "cn.jalsabex.hoomimall/number_auth"
    private val smsCodeAutofillChannelName = "cn.jalsabex.hoomimall/sms_code_autofill"
    private val smsCodeAutofillEventChannelName = "cn.jalsabex.hoomimall/sms_code_autofill/events"
    private val upgradeChannelName = "cn.jalsabex.hoomimall/upgrade"
    private val upgradeEventChannelName = "cn.jalsabex.hoomimall/upgrade/events"
    /**
     * Posts onto the main thread, where MethodChannel results and EventSink calls are made, and
     * also schedules the payment and SMS timers.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so downloads run one after another; a new download queues behind a
     * cancelled one, which exits once it sees the session change or the interrupt.
     */
    private val upgradeExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Compared in handleCcbReturn against both the incoming intent's action and its data URI
     * scheme.
     */
    private val ccbReturnScheme = "comccbpayYOURMERCHANTIDhoomi"
    /**
     * Posted by beginSmsCodeAutofill for SMS_LISTEN_TIMEOUT_MS (90 seconds); if a code already
     * arrived, the receiver is gone and the guard makes this a no-op.
     */
    private val smsAutofillTimeoutRunnable = Runnable {
        if (!isSmsBroadcastReceiverRegistered) return@Runnable
        sendSmsCodeAutofillEvent(
            mapOf(
                "status" to "timeout",
                "message" to "短信验证码监听超时"
            )
        )
        stopSmsCodeAutofill()
    }

    /**
     * Wires all channels to this activity's handlers; each handler replies through its
     * MethodChannel.Result either at once or later from a callback.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(CouponScannerPlugin())
        // The bridge receives this activity and the messenger; calls on the number-auth channel
        // are forwarded to it further down.
        numberAuthBridge = NumberAuthBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        // Registers its own channels with the application context, independent of this activity's
        // handlers.
        RuntimeEnvironmentBridge(
            applicationContext,
            flutterEngine.dartExecutor.binaryMessenger
        ).register()

        // Carries the two bank payment methods; each reply comes later from an SDK callback, not
        // from this handler.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, initChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "hulianPay" -> {
                        // A missing params argument is replaced by a fixed non-empty text and
                        // passed on, unlike ccbPay, which rejects blank input.
                        val params = call.argument<String>("params") ?: "空的"
                        val pay = ZjrcuPay.getInstance(this)

                        // The Flutter reply is sent only from these callbacks; on success it is
                        // the bundle's "order" string, which may be null.
                        pay.startZjrcPay(params, object : ZjrcPayCallback {
                            override fun onSuccess(bundle: Bundle) {
                                result.success(bundle.getString("order"))
                            }

                            override fun onFailure(errorCode: Int, message: String) {
                                // The error carries the SDK's message and its integer code as
                                // details.
                                result.error("调用失败", message, errorCode)
                            }
                        })
                    }
                    "ccbPay" -> {
                        val params = call.argument<String>("params")
                        if (params.isNullOrBlank()) {
                            result.error("invalid_args", "建行支付订单串为空", null)
                            return@setMethodCallHandler
                        }
                        // The user came back from an earlier attempt but its 3-second return timer
                        // has not fired yet; closing that attempt with an unknown result lets this
                        // call start instead of being rejected.
                        if (pendingCcbPayResult != null && ccbPayReturned) {
                            completeCcbPay(ccbPayAttemptId)
                        }
                        // A payment still truly in progress; the new call gets an error and the
                        // earlier reply stays pending.
                        if (pendingCcbPayResult != null) {
                            result.error("payment_in_progress", "建行支付正在处理中", null)
                            return@setMethodCallHandler
                        }

                        // Example: after three attempts the id becomes 4, so any late callback or
                        // timer from attempt 3 is ignored by completeCcbPay.
                        val attemptId = ccbPayAttemptId + 1
                        ccbPayAttemptId = attemptId
                        // Fresh flags for this attempt; onPause and onResume set them as the SDK
                        // leaves and returns.
                        ccbPayLeftActivity = false
                        ccbPayReturned = false
                        pendingCcbPayResult = result
                        val listener = object : CcbPayResultListener {
                            override fun onSuccess(response: Map<String, String>) {
                                // Only the four status-like keys, matched case-insensitively, are
                                // logged; Flutter still gets the full response. A map with keys
                                // "Status" and "orderNo" logs only "Status".
                                val safeResponse = response
                                    .filterKeys {
                                        it.equals("SUCCESS", ignoreCase = true) ||
                                            it.equals("STATUS", ignoreCase = true) ||
                                            it.equals("ERRCODE", ignoreCase = true) ||
                                            it.equals("ERRMSG", ignoreCase = true)
                                    }
                                Log.i("CCB_PAY", "SDK callback: $safeResponse")
                                // Uses the attemptId captured when this listener was built, not
                                // the current counter, so a callback from an older attempt is
                                // dropped.
                                completeCcbPay(attemptId, response)
                            }

                            override fun onFailed(errorMsg: String) {
                                Log.e("CCB_PAY", "SDK callback failed: $errorMsg")
                                completeCcbPay(attemptId, errorMessage = errorMsg)
                            }
                        }

                        try {
                            // Builds and starts the SDK payment from this activity; if the SDK
                            // throws while starting, the catch below replies with an error.
                            CcbPayPlatform.Builder()
                                .setActivity(this)
                                .setListener(listener)
                                .setParams(params)
                                // Prefer the app for users who have it; fall back to CCB's H5 page when absent.
                                .setPayStyle(Platform.PayStyle.APP_OR_H5_PAY)
                                .build()
                                .pay()

                            // Don't leave Flutter waiting if the SDK neither calls back nor leaves this activity.
                            if (pendingCcbPayResult != null && ccbPayAttemptId == attemptId) {
                                // Fires 45 seconds after pay() only if this activity never paused;
                                // once the SDK has left, the return timer in onResume decides
                                // instead. The surrounding check skips arming when pay() already
                                // replied synchronously.
                                val fallbackRunnable = Runnable {
                                    if (!ccbPayLeftActivity) {
                                        Log.w("CCB_PAY", "No SDK transition or callback; result unknown")
                                        completeCcbPay(attemptId)
                                    }
                                }
                                ccbPayLaunchRunnable = fallbackRunnable
                                mainHandler.postDelayed(fallbackRunnable, 45_000)
                            }
                        } catch (error: Exception) {
                            // Building or starting the SDK failed; the reply is an error with the
                            // exception message or a fixed fallback text.
                            Log.e("CCB_PAY", "Unable to start APP_OR_H5_PAY", error)
                            completeCcbPay(attemptId, errorMessage = error.message ?: "建行支付拉起失败")
                        }
                    }
                    else -> result.notImplemented()
                }
            }

        // Location SDK setup and reverse geocoding; configure must have set privacy flags and key
        // before reverseGeocode can create a client.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, amapGeoChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "configure" -> {
                        // A missing key becomes empty, and configureAmap then skips setApiKey.
                        val androidKey = call.argument<String>("androidKey").orEmpty()
                        // Each privacy flag defaults to true when Dart omits it.
                        val hasContains = call.argument<Boolean>("hasContains") ?: true
                        val hasShow = call.argument<Boolean>("hasShow") ?: true
                        val hasAgree = call.argument<Boolean>("hasAgree") ?: true

                        configureAmap(
                            context = applicationContext,
                            androidKey = androidKey,
                            hasContains = hasContains,
                            hasShow = hasShow,
                            hasAgree = hasAgree
                        )
                        // Always replies true; configureAmap reports no failure from the SDK
                        // calls.
                        result.success(true)
                    }

                    "reverseGeocode" -> {
                        val latitude = call.argument<Double>("latitude")
                        val longitude = call.argument<Double>("longitude")
                        // Both coordinates are required; the reply for valid input is sent later
                        // from the geocode callback.
                        if (latitude == null || longitude == null) {
                            result.error("invalid_args", "经纬度参数缺失", null)
                            return@setMethodCallHandler
                        }
                        reverseGeocode(latitude, longitude, result)
                    }

                    else -> result.notImplemented()
                }
            }

        // Crash reporting; every method replies success, and bad input is reported through the
        // reply map or simply ignored.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, crashReporterChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "init" -> {
                        val androidAppId = (call.argument<String>("androidAppId") ?: "").trim()
                        // An empty or whitespace-only app id is answered with success carrying
                        // isSuccess false, not a channel error.
                        if (androidAppId.isEmpty()) {
                            result.success(
                                mapOf(
                                    "isSuccess" to false,
                                    "message" to "Bugly appId不能为空"
                                )
                            )
                            return@setMethodCallHandler
                        }
                        val strategy = CrashReport.UserStrategy(applicationContext)
                        // Debug mode follows the manifest's debuggable flag of the running build.
                        val isDebug = (applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        CrashReport.initCrashReport(applicationContext, androidAppId, isDebug, strategy)
                        result.success(
                            mapOf(
                                "isSuccess" to true,
                                "message" to "Bugly 初始化成功",
                                "appId" to androidAppId
                            )
                        )
                    }

                    "postException" -> {
                        val message = call.argument<String>("crash_message") ?: ""
                        val detail = call.argument<String>("crash_detail")
                        // Nothing is posted without a non-blank detail; the call still replies
                        // success with null.
                        if (!detail.isNullOrBlank()) {
                            CrashReport.postException(
                                8,
                                "Flutter Exception",
                                message,
                                detail,
                                null
                            )
                        }
                        result.success(null)
                    }

                    "setUserId" -> {
                        val userId = call.argument<String>("userId") ?: ""
                        // A blank user id is ignored silently.
                        if (userId.isNotBlank()) {
                            CrashReport.setUserId(applicationContext, userId)
                        }
                        result.success(null)
                    }

                    "putUserData" -> {
                        val key = call.argument<String>("key") ?: ""
                        val value = call.argument<String>("value") ?: ""
                        // Both key and value must be non-blank, otherwise nothing is stored.
                        if (key.isNotBlank() && value.isNotBlank()) {
                            CrashReport.putUserData(applicationContext, key, value)
                        }
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }

        // Every call on this channel is handed to the bridge, which replies itself.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, numberAuthChannelName)
            .setMethodCallHandler { call, result ->
                numberAuthBridge.onMethodCall(call, result)
            }

        // Starting may wait for a permission dialog; the code itself arrives later on the event
        // channel.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, smsCodeAutofillChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "startListening" -> startSmsCodeAutofill(result)
                    "stopListening" -> {
                        // Stopping is safe when nothing is listening; it cancels the timeout and
                        // unregisters the receiver if present.
                        stopSmsCodeAutofill()
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, upgradeChannelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "jumpToMarket" -> {
                        // Replies true as soon as one store activity starts, false if none could
                        // be opened.
                        result.success(jumpToManufacturerMarket())
                    }

                    "startDownload" -> {
                        val url = (call.argument<String>("url") ?: "").trim()
                        val fileName = call.argument<String>("fileName")
                        if (url.isEmpty()) {
                            result.error("invalid_url", "下载地址为空", null)
                            return@setMethodCallHandler
                        }
                        // Replies true at once; progress, install steps and errors arrive through
                        // the upgrade event channel under the new session id.
                        startUpgradeDownload(url, fileName)
                        result.success(true)
                    }

                    else -> result.notImplemented()
                }
            }

        // Stores the sink on listen and clears it on cancel; events sent while no listener is
        // attached are dropped.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, smsCodeAutofillEventChannelName)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        smsCodeAutofillEventSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        smsCodeAutofillEventSink = null
                    }
                }
            )

        // Same sink handling as the SMS stream, for upgrade events.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, upgradeEventChannelName)
            .setStreamHandler(
                object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        upgradeEventSink = events
                    }

                    override fun onCancel(arguments: Any?) {
                        upgradeEventSink = null
                    }
                }
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the same return-intent check as onNewIntent to the launching intent.
        handleCcbReturn(intent)
        numberAuthActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Every created and resumed activity in the process is handed to CcbH5Navigation.
                CcbH5Navigation.attach(activity)
                if (isNumberAuthActivity(activity)) {
                    // The number-auth screens get a fixed light background as soon as they are
                    // created.
                    activity.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#F7F7F7")))
                }
            }

            override fun onActivityResumed(activity: Activity) {
                CcbH5Navigation.attach(activity)
                if (isNumberAuthActivity(activity)) {
                    // Resuming an auth screen ends the pending transition, so later pauses of this
                    // activity animate normally again.
                    markNumberAuthTransitionEnd()
                }
            }

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityStarted(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        application.registerActivityLifecycleCallbacks(numberAuthActivityLifecycleCallbacks)
        // Reloads any install that was waiting for permission before this activity was recreated.
        restorePendingInstallState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one, not the launching
        // intent.
        setIntent(intent)
        handleCcbReturn(intent)
    }

    /**
     * Forwards a return from the bank app to the SDK's ResultActivity, but only while a payment
     * reply is still owed.
     */
    private fun handleCcbReturn(intent: Intent?) {
        // Either a matching action or a matching URI scheme qualifies; a null intent fails both
        // checks and returns.
        if (intent?.action != ccbReturnScheme && intent?.data?.scheme != ccbReturnScheme) return
        if (pendingCcbPayResult == null) return
        val hostIntent = Intent(intent).apply {
            setClass(this@MainActivity, ResultActivity::class.java)
            // The copy keeps the action, data and extras but drops the incoming launch flags.
            flags = 0
        }
        startActivity(hostIntent)
    }

    /**
     * Finishes one payment attempt on the UI thread: drops stale attempts, takes and clears the
     * pending reply, cancels both timers, then replies. An errorMessage gives ccb_pay_failed;
     * otherwise the response or an empty map is sent, and an empty map is what both fallbacks use
     * to mean the result is unknown.
     */
    private fun completeCcbPay(
        attemptId: Long,
        response: Map<String, String>? = null,
        errorMessage: String? = null
    ) {
        runOnUiThread {
            if (attemptId != ccbPayAttemptId) {
                Log.i("CCB_PAY", "Ignoring late SDK callback for a previous attempt")
                return@runOnUiThread
            }
            // A second completion for the same attempt finds no pending reply and returns, so
            // Flutter gets at most one answer.
            val result = pendingCcbPayResult ?: return@runOnUiThread
            pendingCcbPayResult = null
            ccbPayLeftActivity = false
            ccbPayReturned = false
            ccbPayReturnRunnable?.let(mainHandler::removeCallbacks)
            ccbPayLaunchRunnable?.let(mainHandler::removeCallbacks)
            ccbPayReturnRunnable = null
            ccbPayLaunchRunnable = null
            if (errorMessage != null) {
                result.error("ccb_pay_failed", errorMessage, null)
            } else {
                result.success(response.orEmpty())
            }
        }
    }

    /**
     * Tries the ordered store targets and stops at the first one that starts; false when none
     * start.
     */
    private fun jumpToManufacturerMarket(): Boolean {
        val targets = resolvePreferredMarketTargets(packageName)
        for (target in targets) {
            if (openMarketTarget(target)) return true
        }
        return false
    }

    /**
     * Lowercases brand and manufacturer and joins them with '|', e.g. brand "Foo" and manufacturer
     * "BAR" give "foo|bar", then matches substrings. The first matching branch wins, so its store
     * comes first, followed by the others as fallbacks.
     */
    private fun resolvePreferredMarketTargets(packageName: String): List<MarketTarget> {
        val brand = (Build.BRAND ?: "").lowercase()
        val manufacturer = (Build.MANUFACTURER ?: "").lowercase()
        val fingerprint = "$brand|$manufacturer"

        // Used when no brand matches: every known store target once, in a fixed order.
        val genericTargets = listOf(
            MarketTarget("com.hihonor.appmarket", "market://app_details?id=$packageName"),
            MarketTarget("com.hihonor.appmarket", "market://details?id=$packageName"),
            MarketTarget("com.huawei.appmarket", "appmarket://details?id=$packageName"),
            MarketTarget("com.huawei.appmarket", "market://details?id=$packageName"),
            MarketTarget("com.xiaomi.market", "market://details?id=$packageName"),
            MarketTarget("com.heytap.market", "market://details?id=$packageName"),
            MarketTarget("com.oppo.market", "market://details?id=$packageName"),
            MarketTarget("com.bbk.appstore", "market://details?id=$packageName")
        )

        // Stores with two entries try both URI forms in the listed order, since openMarketTarget
        // moves on when one fails.
        val honorTargets = listOf(
            MarketTarget("com.hihonor.appmarket", "market://app_details?id=$packageName"),
            MarketTarget("com.hihonor.appmarket", "market://details?id=$packageName")
        )
        val huaweiTargets = listOf(
            MarketTarget("com.huawei.appmarket", "appmarket://details?id=$packageName"),
            MarketTarget("com.huawei.appmarket", "market://details?id=$packageName")
        )
        val xiaomiTargets = listOf(
            MarketTarget("com.xiaomi.market", "market://details?id=$packageName")
        )
        val oppoTargets = listOf(
            MarketTarget("com.heytap.market", "market://details?id=$packageName"),
            MarketTarget("com.oppo.market", "market://details?id=$packageName")
        )
        val vivoTargets = listOf(
            MarketTarget("com.bbk.appstore", "market://details?id=$packageName")
        )

        // The honor check comes before the huawei one, so a fingerprint matching both gets the
        // honor order.
        return when {
            fingerprint.contains("honor") || fingerprint.contains("hihonor") ->
                honorTargets + huaweiTargets + oppoTargets + vivoTargets + xiaomiTargets

            fingerprint.contains("huawei") -> huaweiTargets + honorTargets + oppoTargets + vivoTargets + xiaomiTargets
            fingerprint.contains("xiaomi") || fingerprint.contains("redmi") ->
                xiaomiTargets + oppoTargets + vivoTargets + honorTargets + huaweiTargets

            fingerprint.contains("oppo") || fingerprint.contains("oneplus") || fingerprint.contains("realme") ->
                oppoTargets + vivoTargets + xiaomiTargets + honorTargets + huaweiTargets

            fingerprint.contains("vivo") || fingerprint.contains("iqoo") ->
                vivoTargets + oppoTargets + xiaomiTargets + honorTargets + huaweiTargets

            else -> genericTargets
        }
    }

    /**
     * setPackage pins the intent to that store, so a missing store throws and yields false instead
     * of opening another app; any exception counts as failure.
     */
    private fun openMarketTarget(target: MarketTarget): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target.uri)).apply {
                setPackage(target.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Starts a new download session and invalidates any earlier one; old install state is cleared
     * and persisted first.
     */
    private fun startUpgradeDownload(url: String, fileName: String?) {
        val sessionId = UUID.randomUUID().toString()
        // Setting the new id before cancelling makes the old worker's loop and its later events
        // see that it was superseded.
        activeSessionId = sessionId
        waitingForInstallPermission = false
        pendingInstallFile = null
        persistPendingInstallState()
        upgradeFuture?.cancel(true)
        upgradeFuture = upgradeExecutor.submit {
            performUpgradeDownload(sessionId, url, fileName)
        }
    }

    /**
     * Runs on the upgrade executor thread; every event and state change checks sessionId so a
     * superseded run ends quietly.
     */
    private fun performUpgradeDownload(sessionId: String, url: String, fileName: String?) {
        // Falls back to internal storage when the app's external downloads directory is
        // unavailable.
        val downloadRoot = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
        val upgradeDir = File(downloadRoot, "upgrade").apply { mkdirs() }
        val apkFile = File(upgradeDir, resolveApkFileName(fileName, url))

        var connection: HttpURLConnection? = null
        try {
            // Removes a leftover file of the same name so only a complete download from this run
            // can be installed.
            if (apkFile.exists()) {
                apkFile.delete()
            }

            // First event reports zero lengths before the connection is made.
            sendUpgradeEvent(
                sessionId = sessionId,
                payload = mapOf(
                    "status" to "downloading",
                    "currentLength" to 0L,
                    "maxLength" to 0L,
                    "message" to "正在连接下载服务..."
                )
            )

            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 15000
                readTimeout = 15000
                requestMethod = "GET"
                connect()
            }

            // Any non-2xx status throws and is reported through the catch below as an error event.
            if (connection.responseCode !in 200..299) {
                throw IOException("下载失败，响应码 ${connection.responseCode}")
            }

            // An unknown or non-positive content length is reported as 0, which Flutter receives
            // as maxLength.
            val totalLength = connection.contentLengthLong.takeIf { it > 0 } ?: 0L
            connection.inputStream.use { input ->
                FileOutputStream(apkFile).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var downloaded = 0L
                    // Starting at 0 makes the first chunk always send progress.
                    var lastProgressAt = 0L

                    // Stops early when a newer download session replaces this one or the task is cancelled.
                    var read = input.read(buffer)
                    while (read >= 0 && sessionId == activeSessionId && !Thread.currentThread().isInterrupted) {
                        // A zero-byte read writes nothing and just reads again.
                        if (read > 0) {
                            output.write(buffer, 0, read)
                            downloaded += read

                            val now = System.currentTimeMillis()
                            // Progress is throttled to one event per 200 ms, plus one when the
                            // last byte of a known length arrives. With totalLength 0 the second
                            // test never holds after a read, so only the timer applies.
                            if (now - lastProgressAt >= 200 || downloaded == totalLength) {
                                sendUpgradeEvent(
                                    sessionId = sessionId,
                                    payload = mapOf(
                                        "status" to "downloading",
                                        "currentLength" to downloaded,
                                        "maxLength" to totalLength,
                                        "message" to "正在下载更新..."
                                    )
                                )
                                lastProgressAt = now
                            }
                        }
                        read = input.read(buffer)
                    }
                    output.flush()
                }
            }

            // Superseded or interrupted: the partial file is deleted and no event is sent.
            if (sessionId != activeSessionId || Thread.currentThread().isInterrupted) {
                apkFile.delete()
                return
            }

            // Install state and the installer are handled on the main thread; the session is
            // checked again because a newer download may have started while this was queued.
            mainHandler.post {
                if (sessionId != activeSessionId) return@post
                pendingInstallFile = apkFile
                persistPendingInstallState()
                openInstaller(apkFile)
            }
        } catch (e: Exception) {
            // Failures caused by cancellation or a newer session are not reported.
            if (sessionId != activeSessionId || Thread.currentThread().isInterrupted) return
            // A failed download leaves no file or pending install behind before the error event.
            apkFile.delete()
            pendingInstallFile = null
            waitingForInstallPermission = false
            persistPendingInstallState()
            sendUpgradeError(
                sessionId = sessionId,
                message = e.message ?: "下载失败，请重试或改用浏览器下载"
            )
        } finally {
            // The connection is released whether the download succeeded, failed or stopped early.
            connection?.disconnect()
        }
    }

    /**
     * Three outcomes: a missing file gives an error, missing install permission sends the user to
     * settings, otherwise the system installer starts. Events use the current activeSessionId.
     */
    private fun openInstaller(apkFile: File) {
        if (!apkFile.exists()) {
            pendingInstallFile = null
            waitingForInstallPermission = false
            persistPendingInstallState()
            sendUpgradeError(activeSessionId, "安装包不存在，请重试或改用浏览器下载")
            return
        }

        // Without permission the file is remembered and persisted; onResume calls this again once
        // the user grants it.
        if (!canRequestPackageInstalls()) {
            waitingForInstallPermission = true
            pendingInstallFile = apkFile
            persistPendingInstallState()
            sendUpgradeEvent(
                sessionId = activeSessionId,
                payload = mapOf(
                    "status" to "install_permission_required",
                    "message" to "请允许本应用安装更新后返回继续安装"
                )
            )
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
            return
        }

        try {
            // The authority must match a FileProvider declared for this app, otherwise
            // getUriForFile cannot map the file.
            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.upgrade.fileprovider",
                apkFile
            )
            // The read grant lets the installer open the content URI, which it cannot read as a
            // plain file.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Clearing the wait before starting stops onResume from launching the installer a
            // second time; pendingInstallFile stays set.
            waitingForInstallPermission = false
            persistPendingInstallState()
            startActivity(intent)
            sendUpgradeEvent(
                sessionId = activeSessionId,
                payload = mapOf(
                    "status" to "installing",
                    "message" to "下载完成，正在准备安装..."
                )
            )
        } catch (e: ActivityNotFoundException) {
            // No app could handle the install intent; the user is told to download another way.
            sendUpgradeError(activeSessionId, "无法拉起安装，请改用浏览器下载")
        }
    }

    /**
     * Called from onCreate and every onResume, so the saved preferences decide the install state
     * after recreation.
     */
    private fun restorePendingInstallState() {
        val prefs = getSharedPreferences(UPGRADE_PREFS, MODE_PRIVATE)
        waitingForInstallPermission = prefs.getBoolean(KEY_WAITING_INSTALL_PERMISSION, false)
        val filePath = prefs.getString(KEY_PENDING_INSTALL_PATH, null)
        // An absent or blank path leaves no pending file.
        pendingInstallFile = filePath?.takeIf { it.isNotBlank() }?.let(::File)
    }

    /**
     * Saves the wait flag and removes the path key when no file is pending, so restore never reads
     * a stale path. The write is asynchronous.
     */
    private fun persistPendingInstallState() {
        getSharedPreferences(UPGRADE_PREFS, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_WAITING_INSTALL_PERMISSION, waitingForInstallPermission)
            .apply {
                val installPath = pendingInstallFile?.absolutePath
                if (installPath.isNullOrBlank()) {
                    remove(KEY_PENDING_INSTALL_PATH)
                } else {
                    putString(KEY_PENDING_INSTALL_PATH, installPath)
                }
            }
            .apply()
    }

    /**
     * Below API 26 there is no per-app install permission to ask for, so this returns true.
     */
    private fun canRequestPackageInstalls(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            packageManager.canRequestPackageInstalls()
    }

    /**
     * Prefers the given name, then the URL's last path segment, then "update.apk". Example: " my
     * app:v2 " trims to "my app:v2", becomes "my_app_v2" and then "my_app_v2.apk"; a last segment
     * "App.APK" is kept because the suffix test ignores case.
     */
    private fun resolveApkFileName(fileName: String?, url: String): String {
        val rawName = fileName?.trim()?.takeIf { it.isNotEmpty() }
            ?: Uri.parse(url).lastPathSegment?.substringAfterLast('/')
            ?: "update.apk"
        // Each run of slashes, backslashes, colons, * ? " < > | or whitespace becomes a single
        // underscore.
        val sanitized = rawName.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_")
        // A name that is blank after cleaning becomes "update".
        val safeBase = sanitized.ifBlank { "update" }
        return if (safeBase.endsWith(".apk", ignoreCase = true)) safeBase else "$safeBase.apk"
    }

    private fun sendUpgradeError(sessionId: String?, message: String) {
        sendUpgradeEvent(
            sessionId = sessionId,
            payload = mapOf(
                "status" to "error",
                "message" to message
            )
        )
    }

    /**
     * Checks the session on the calling thread and again on the main thread, so events queued by a
     * download that was superseded meanwhile are dropped.
     */
    private fun sendUpgradeEvent(sessionId: String?, payload: Map<String, Any>) {
        if (sessionId == null || sessionId != activeSessionId) return
        mainHandler.post {
            if (sessionId == activeSessionId) {
                upgradeEventSink?.success(payload)
            }
        }
    }

    /**
     * Both privacy flags are updated on every call; setApiKey is called only for a non-blank key.
     */
    private fun configureAmap(
        context: Context,
        androidKey: String,
        hasContains: Boolean,
        hasShow: Boolean,
        hasAgree: Boolean
    ) {
        AMapLocationClient.updatePrivacyShow(context, hasContains, hasShow)
        AMapLocationClient.updatePrivacyAgree(context, hasAgree)
        if (androidKey.isNotBlank()) {
            AMapLocationClient.setApiKey(androidKey)
        }
    }

    /**
     * Creates a fresh client per request and destroys it inside the callback; the Flutter reply is
     * sent from that callback.
     */
    private fun reverseGeocode(latitude: Double, longitude: Double, result: MethodChannel.Result) {
        // If creating the client throws, the call ends with an error reply and nothing else runs.
        val client = try {
            AMapLocationClient(applicationContext)
        } catch (e: Exception) {
            result.error("reverse_geocode_failed", "初始化逆地理编码失败: ${e.message}", null)
            return
        }
        val option = AMapLocationClientOption()
            .setNeedAddress(true)
            .setMockEnable(false)
            .setGeoLanguage(AMapLocationClientOption.GeoLanguage.ZH)
        client.setLocationOption(option)
        client.setReGeoLocationCallback(object : IReGeoLocationCallback {
            override fun onReGeoLocation(aMapLocation: AMapLocation?) {
                // The client is destroyed first, on every outcome of the callback.
                client.onDestroy()

                if (aMapLocation == null) {
                    result.error("reverse_geocode_failed", "逆地理编码失败，结果为空", null)
                    return
                }

                // A non-zero SDK error code is returned with its code and info in the message.
                if (aMapLocation.errorCode != 0) {
                    result.error(
                        "reverse_geocode_failed",
                        "逆地理编码失败，code=${aMapLocation.errorCode}, info=${aMapLocation.errorInfo}",
                        null
                    )
                    return
                }

                // A null or blank city falls back to the province, then to empty; city "" with
                // province "P" gives "P".
                val city = aMapLocation.city
                    ?.takeIf { it.isNotBlank() }
                    ?: aMapLocation.province
                    ?: ""

                result.success(
                    mapOf(
                        "address" to (aMapLocation.address ?: ""),
                        "province" to (aMapLocation.province ?: ""),
                        "city" to city,
                        "district" to (aMapLocation.district ?: ""),
                        "street" to (aMapLocation.street ?: ""),
                        "streetNumber" to (aMapLocation.streetNum ?: "")
                    )
                )
            }
        })

        // A location carrying only the requested coordinates is the input for the reverse lookup.
        val location = AMapLocation("reverse_geocode").apply {
            this.latitude = latitude
            this.longitude = longitude
        }
        client.getReGeoLocation(location)
    }

    override fun onResume() {
        super.onResume()
        // Only after onPause saw a payment in flight; each resume replaces the previous return
        // timer.
        if (pendingCcbPayResult != null && ccbPayLeftActivity) {
            ccbPayReturnRunnable?.let(mainHandler::removeCallbacks)
            ccbPayReturned = true
            // Captured so the timer completes this attempt only, and does nothing once a newer one
            // starts.
            val attemptId = ccbPayAttemptId
            val returnRunnable = Runnable {
                Log.w("CCB_PAY", "Returned without SDK callback; result unknown")
                completeCcbPay(attemptId)
            }
            ccbPayReturnRunnable = returnRunnable
            // Gives the SDK callback 3 seconds after returning; if it arrives first,
            // completeCcbPay removes this timer.
            mainHandler.postDelayed(returnRunnable, 3_000)
        }
        restorePendingInstallState()
        val installFile = pendingInstallFile
        // Retries the install only when permission is now granted; if still denied, the waiting
        // state stays for the next resume.
        if (waitingForInstallPermission && installFile != null && canRequestPackageInstalls()) {
            // Cleared and persisted before openInstaller so a failure there does not retry on
            // every resume.
            waitingForInstallPermission = false
            persistPendingInstallState()
            openInstaller(installFile)
        }
    }

    override fun onPause() {
        // Marks that the payment left this screen, which disarms the launch fallback, and cancels
        // any return timer so the next resume arms a fresh one.
        if (pendingCcbPayResult != null) {
            ccbPayLeftActivity = true
            ccbPayReturned = false
            ccbPayReturnRunnable?.let { mainHandler.removeCallbacks(it) }
            ccbPayReturnRunnable = null
        }
        if (numberAuthTransitionPending) {
            // While a number-auth screen is opening, this activity's exit animation is switched
            // off.
            overridePendingTransition(0, 0)
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == SMS_PERMISSION_REQUEST_CODE) {
            val pendingResult = pendingSmsPermissionResult
            pendingSmsPermissionResult = null
            // An empty result array, as when the dialog is dismissed, counts as denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                pendingResult?.success(
                    mapOf(
                        "isSuccess" to false,
                        "message" to "未授予短信权限，无法自动填充验证码"
                    )
                )
                return
            }
            // Permission granted: the stored reply is answered once the receiver starts.
            beginSmsCodeAutofill(pendingResult)
            return
        }
        // Other request codes go to the default handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Stops the download and its thread pool, the SMS listener and the lifecycle callbacks before
     * the activity goes away.
     */
    override fun onDestroy() {
        upgradeFuture?.cancel(true)
        upgradeExecutor.shutdownNow()
        stopSmsCodeAutofill()
        numberAuthActivityLifecycleCallbacks?.let {
            application.unregisterActivityLifecycleCallbacks(it)
        }
        numberAuthActivityLifecycleCallbacks = null
        super.onDestroy()
    }

    /**
     * Public so other classes can mark the start of a number-auth screen; cleared when such a
     * screen resumes.
     */
    fun markNumberAuthTransitionStart() {
        numberAuthTransitionPending = true
    }

    fun markNumberAuthTransitionEnd() {
        numberAuthTransitionPending = false
    }

    /**
     * Matches on substrings of the runtime class name against two fixed names.
     */
    private fun isNumberAuthActivity(activity: Activity): Boolean {
        val name = activity.javaClass.name
        return name.contains("com.mobile.auth.gatewayauth.LoginAuthActivity") ||
            name.contains("com.mobile.auth.gatewayauth.activity.AuthWebVeiwActivity")
    }

    /**
     * With permission, listening starts at once; otherwise the reply waits for the permission
     * dialog in onRequestPermissionsResult.
     */
    private fun startSmsCodeAutofill(result: MethodChannel.Result) {
        if (hasReceiveSmsPermission()) {
            beginSmsCodeAutofill(result)
            return
        }
        // Only one permission request at a time; a second caller gets isSuccess false right away.
        if (pendingSmsPermissionResult != null) {
            result.success(
                mapOf(
                    "isSuccess" to false,
                    "message" to "短信权限申请中，请稍后重试"
                )
            )
            return
        }
        pendingSmsPermissionResult = result
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.RECEIVE_SMS),
            SMS_PERMISSION_REQUEST_CODE
        )
    }

    /**
     * Idempotent: cancels the timeout and unregisters the receiver when one is registered.
     */
    private fun stopSmsCodeAutofill() {
        mainHandler.removeCallbacks(smsAutofillTimeoutRunnable)
        unregisterSmsBroadcastReceiver()
    }

    /**
     * Calling again restarts both the receiver and the 90-second timeout; the reply may be null
     * when no caller is waiting.
     */
    private fun beginSmsCodeAutofill(result: MethodChannel.Result?) {
        registerSmsBroadcastReceiver()
        mainHandler.removeCallbacks(smsAutofillTimeoutRunnable)
        mainHandler.postDelayed(smsAutofillTimeoutRunnable, SMS_LISTEN_TIMEOUT_MS)
        result?.success(
            mapOf(
                "isSuccess" to true,
                "message" to "已开始监听验证码短信"
            )
        )
    }

    private fun hasReceiveSmsPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECEIVE_SMS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Unregisters any earlier receiver first, so at most one is active.
     */
    private fun registerSmsBroadcastReceiver() {
        unregisterSmsBroadcastReceiver()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != SMS_RECEIVED_ACTION) return
                // A message sent in several parts arrives as several PDUs; their bodies are joined
                // in order.
                val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
                if (messages.isEmpty()) return
                val body = messages.joinToString(separator = "") { it.messageBody.orEmpty() }
                // Messages without a verification keyword are ignored and listening continues.
                if (!looksLikeVerificationSms(body)) return
                val code = extractSmsCode(body)
                // A verification message without a usable code is reported, and listening
                // continues.
                if (code.isBlank()) {
                    sendSmsCodeAutofillEvent(
                        mapOf(
                            "status" to "unmatched",
                            "message" to "未能识别验证码",
                            "rawMessage" to body
                        )
                    )
                    return
                }
                sendSmsCodeAutofillEvent(
                    mapOf(
                        "status" to "code",
                        "code" to code,
                        "rawMessage" to body
                    )
                )
                // Listening stops after the first code is delivered.
                stopSmsCodeAutofill()
            }
        }
        smsBroadcastReceiver = receiver
        val filter = IntentFilter(SMS_RECEIVED_ACTION)
        // RECEIVER_NOT_EXPORTED exists from API 33; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(receiver, filter)
        }
        isSmsBroadcastReceiverRegistered = true
    }

    /**
     * runCatching absorbs the exception Android throws for an already unregistered receiver; both
     * fields are reset either way.
     */
    private fun unregisterSmsBroadcastReceiver() {
        if (!isSmsBroadcastReceiverRegistered) {
            smsBroadcastReceiver = null
            return
        }
        smsBroadcastReceiver?.let {
            runCatching { unregisterReceiver(it) }
        }
        smsBroadcastReceiver = null
        isSmsBroadcastReceiverRegistered = false
    }

    /**
     * Lowercasing with the root locale lets the English phrases match in any case; the Chinese
     * keywords are unaffected.
     */
    private fun looksLikeVerificationSms(body: String): Boolean {
        val normalized = body.lowercase(Locale.ROOT)
        return normalized.contains("验证码") ||
            normalized.contains("校验码") ||
            normalized.contains("动态码") ||
            normalized.contains("确认码") ||
            normalized.contains("verification code") ||
            normalized.contains("verify code")
    }

    private fun extractSmsCode(body: String): String {
        // Prefer a stand-alone six-digit code, then fall back to a stand-alone four- to six-digit one.
        val sixDigit = Regex("(?<!\\d)\\d{6}(?!\\d)").find(body)?.value?.takeIf { it.isNotBlank() }
        if (sixDigit != null) return sixDigit
        // Example: "code 4821, ref 1234567" has no stand-alone six-digit run, because the
        // lookarounds reject digits inside the seven-digit number, so 4821 is returned; no match
        // gives an empty string.
        return Regex("(?<!\\d)\\d{4,6}(?!\\d)").find(body)?.value.orEmpty()
    }

    private fun sendSmsCodeAutofillEvent(payload: Map<String, Any>) {
        // Posted to the main thread because the receiver and timeout may call this; dropped when
        // no listener is attached.
        mainHandler.post {
            smsCodeAutofillEventSink?.success(payload)
        }
    }

    companion object {
        private const val UPGRADE_PREFS = "app_upgrade_bridge"
        private const val KEY_PENDING_INSTALL_PATH = "pending_install_path"
        private const val KEY_WAITING_INSTALL_PERMISSION = "waiting_install_permission"
        /**
         * Matched in onRequestPermissionsResult to find the SMS permission reply.
         */
        private const val SMS_PERMISSION_REQUEST_CODE = 3001
        /**
         * How long one listening session lasts before the timeout event.
         */
        private const val SMS_LISTEN_TIMEOUT_MS = 90_000L
        /**
         * The system action for an incoming SMS, used both for the filter and for the check in
         * onReceive.
         */
        private const val SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED"
    }

    /**
     * One store package and the URI opened inside it; the list order in
     * resolvePreferredMarketTargets decides which is tried first.
     */
    data class MarketTarget(
        val packageName: String,
        val uri: String
    )
}
