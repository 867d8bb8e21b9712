/*
 * Wraps a CouponScannerView and an overlay in one container for Flutter to embed, and links them
 * to a method channel named after the view id. Flutter's resume, pause and toggleTorchMode calls
 * are forwarded to both child views. Capture and permission-denied callbacks from the scanner go
 * back over the same channel as onCaptured and onPermissionDenied, after which both views pause.
 * The torch state is tracked here, not read back from the scanner.
 */
package cn.jalsabex.hoomimall.scanner;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * Platform view hosting the coupon scanner, with its own per-instance MethodChannel.
 * <p>
 * Creates the scanning view and intercepts the Flutter calling.
 */
public class CouponScannerPlatformView implements PlatformView,
        MethodChannel.MethodCallHandler, CouponScannerView.CaptureListener, CouponScannerView.PermissionListener {

    private static final String METHOD_RESUME = "resume";
    private static final String METHOD_PAUSE = "pause";
    private static final String METHOD_TOGGLE_TORCH_MODE = "toggleTorchMode";

    //events
    private static final String EVENT_CAPTURED = "onCaptured";
    private static final String EVENT_PERMISSION_DENIED = "onPermissionDenied";

    private final MethodChannel methodChannel;
    private final CouponScannerContainerView parentView;
    private final CouponScannerView scannerView;
    private final CouponScannerOverlayView overlayView;

    /**
     * Last torch state requested through toggleTorchMode; it starts false, so the first toggle
     * asks the scanner to turn the torch on.
     */
    private boolean flashlight;

    public CouponScannerPlatformView(@NonNull BinaryMessenger messenger, @NonNull Context context,
                                     @NonNull Activity activity, @NonNull ActivityPluginBinding binding, int id,
                                     @Nullable Map<String, Object> params) {
        methodChannel = createMethodChannel(messenger, id);
        scannerView = createScannerView(context, activity, binding, params);
        overlayView = new CouponScannerOverlayView(context, activity, params);
        // Must run after scannerView and overlayView are assigned, because createParentView adds
        // those fields as its children.
        parentView = createParentView(context);
    }

    private MethodChannel createMethodChannel(@NonNull BinaryMessenger messenger, int id) {

        MethodChannel channel = new MethodChannel(messenger,
                CouponScannerPlugin.getInstanceMethodChannelName(id));
        channel.setMethodCallHandler(this);

        return channel;
    }

    private CouponScannerView createScannerView(@NonNull Context context, @NonNull Activity activity,
                                                @NonNull ActivityPluginBinding binding, @Nullable Map<String, Object> params) {
        CouponScannerView scannerView = new CouponScannerView(context, activity, binding, params);
        scannerView.setCaptureListener(this);
        scannerView.setPermissionListener(this);
        return scannerView;
    }

    private CouponScannerContainerView createParentView(@NonNull Context context) {
        CouponScannerContainerView parentView = new CouponScannerContainerView(context);
        parentView.addView(this.scannerView);
        // Added after the scanner so the overlay is drawn on top of it.
        parentView.addView(this.overlayView);
        return parentView;
    }

    @Override
    public View getView() {
        return parentView;
    }

    @Override
    public void dispose() {
        // Detaching the handler stops further Flutter calls from reaching the disposed scanner
        // view.
        methodChannel.setMethodCallHandler(null);
        scannerView.dispose();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every known method replies with a null success; any other method name gets
        // notImplemented.
        if (handleMethodCall(call)) {
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private boolean handleMethodCall(@NonNull MethodCall call) {
        switch (call.method) {
            case METHOD_RESUME:
                resume();
                return true;
            case METHOD_PAUSE:
                pause();
                return true;
            case METHOD_TOGGLE_TORCH_MODE:
                toggleTorchMode();
                return true;
            default:
                return false;
        }
    }

    private void resume() {
        scannerView.resumeScanning();
        overlayView.resume();
    }

    private void pause() {
        scannerView.pause();
        overlayView.pause();
    }

    private void toggleTorchMode() {
        // Passes the desired new state, then flips the flag; from false it requests true and
        // stores true.
        scannerView.toggleTorchMode(!flashlight);
        flashlight = !flashlight;
    }

    @Override
    public void onCapture(String id) {
        sendEvent(EVENT_CAPTURED, id);
        // Pausing after the event halts the scanner and overlay until Flutter sends resume.
        pause();
    }

    @Override
    public void onPermissionDenied() {
        // No arguments accompany the denial event; both views are paused just as after a capture.
        sendEvent(EVENT_PERMISSION_DENIED, null);
        pause();
    }

    // Per-instance event channel
    private void sendEvent(@NonNull String method, @Nullable Object arguments) {
        methodChannel.invokeMethod(method, arguments);
    }
}
