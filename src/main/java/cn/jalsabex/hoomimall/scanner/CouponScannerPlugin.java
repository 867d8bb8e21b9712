/*
 * Exposes the coupon scanner to Flutter: it registers the scanner view factory when attached to
 * the engine and serves a parseImage call that decodes an image file in the background. The shared
 * channel is bound only while an activity is attached, and the factory receives the current
 * activity or null. At most one decode is outstanding: pendingResult and task belong to that one
 * request, and a detach or a new request errors out the old result and cancels its task, so each
 * Flutter reply is sent at most once.
 */
package cn.jalsabex.hoomimall.scanner;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class CouponScannerPlugin implements
        FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String METHOD_CHANNEL_NAME = "cn.jalsabex.hoomimall/coupon_scanner";
    private static final String VIEW_TYPE = "cn.jalsabex.hoomimall/coupon_scanner_view";
    private static final String INSTANCE_METHOD_CHANNEL_PREFIX =
            "cn.jalsabex.hoomimall/coupon_scanner/method_";
    private static final String METHOD_PARSE_IMAGE = "parseImage";

    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    private MethodChannel channel;
    private CouponScannerViewFactory viewFactory;
    private Activity activity;
    /**
     * Reply owed to the single outstanding parseImage call; null when none is waiting.
     */
    private MethodChannel.Result pendingResult;
    private CouponScannerDecodeTask task;

    /**
     * Plugin registration.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        this.flutterPluginBinding = binding;
        this.viewFactory = new CouponScannerViewFactory(binding.getBinaryMessenger());
        // The factory is created and registered before any activity attaches, so it starts without
        // one.
        binding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE, viewFactory);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        cancelDecodeTask();
        // Fails any waiting parseImage call with engine_detached before the binding it depends on
        // is dropped.
        clearPendingResult("engine_detached", "Coupon scanner detached from engine");
        unbindMethodChannel();
        viewFactory = null;
        flutterPluginBinding = null;
    }

    /**
     * Attaches the plugin to the activity and binds the method channel.
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        configureChannels(binding);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        configureChannels(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Ignore
    }

    @Override
    public void onDetachedFromActivity() {
        detachFromActivity();
    }

    private void configureChannels(@NonNull ActivityPluginBinding binding) {
        attachToActivity(binding);
        bindMethodChannel();
    }

    private void attachToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        updateViewFactoryActivity(activity, binding);
    }

    private void detachFromActivity() {
        activity = null;
        updateViewFactoryActivity(null, null);
        cancelDecodeTask();
        clearPendingResult("activity_detached", "Coupon scanner detached from activity");
        unbindMethodChannel();
    }

    private void updateViewFactoryActivity(
            Activity nextActivity, ActivityPluginBinding nextBinding) {
        if (viewFactory != null) {
            viewFactory.updateActivity(nextActivity, nextBinding);
        }
    }

    private void bindMethodChannel() {
        if (flutterPluginBinding == null) {
            return;
        }

        // Clears any earlier channel's handler before a new channel takes the same name.
        unbindMethodChannel();
        channel = new MethodChannel(
                flutterPluginBinding.getBinaryMessenger(),
                getMethodChannelName());
        channel.setMethodCallHandler(this);
    }

    private void unbindMethodChannel() {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }

    /**
     * Handles `parseImage` calls from the Method Channel.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (METHOD_PARSE_IMAGE.equals(call.method)) {
            startDecode(call, result);
        } else {
            result.notImplemented();
        }
    }

    public static String getMethodChannelName() {
        return METHOD_CHANNEL_NAME;
    }

    public static String getViewType() {
        return VIEW_TYPE;
    }

    /**
     * Builds the per-view channel name; for id 3 it is the prefix followed by "3".
     */
    public static String getInstanceMethodChannelName(int id) {
        return INSTANCE_METHOD_CHANNEL_PREFIX + id;
    }

    private void startDecode(@NonNull MethodCall call, @NonNull MethodChannel.Result pendingResult) {
        if (flutterPluginBinding == null) {
            pendingResult.error("not_attached", "Coupon scanner is not attached to engine", null);
            return;
        }

        // A new request replaces the old one: the earlier caller gets a cancelled error and its
        // task is cancelled.
        clearPendingResult("cancelled", "Previous parseImage request was replaced");
        cancelDecodeTask();
        this.pendingResult = pendingResult;

        // The path argument may be absent, in which case null is passed on to the decoder.
        String path = call.argument("path");
        task = new CouponScannerDecodeTask(this, flutterPluginBinding, path);
        task.execute(path);
    }

    /**
     * Called from the task's onPostExecute on the main thread; a null text is still returned to
     * Flutter as success.
     */
    public void finishDecode(String text) {
        if (pendingResult != null) {
            pendingResult.success(text);
            pendingResult = null;
        }
        // Only drops the finished task reference, since that task has already completed.
        cancelDecodeTask();
        // Vibration marks a successful decode only, meaning a non-null text.
        if (text != null) {
            vibrateOnDecodeSuccess();
        }
    }

    private void cancelDecodeTask() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Errors the waiting call, if any, with the given code and clears it so it cannot be answered
     * twice.
     */
    private void clearPendingResult(@NonNull String code, @NonNull String message) {
        if (pendingResult != null) {
            pendingResult.error(code, message, null);
            pendingResult = null;
        }
    }

    private void vibrateOnDecodeSuccess() {
        if (flutterPluginBinding == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) flutterPluginBinding.getApplicationContext()
                .getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // One 50 ms pulse at the default amplitude; older releases use the millisecond
                    // overload with the same length.
                    vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(50);
                }
            } catch (SecurityException ignored) {
                // Missing vibration permission is ignored.
            }
        }
    }
}
