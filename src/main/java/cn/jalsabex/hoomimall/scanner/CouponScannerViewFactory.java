/*
 * Makes a CouponScannerPlatformView for each view that Flutter creates, with the activity and
 * binding that the plugin last handed over and the creation params as a Map.
 */
package cn.jalsabex.hoomimall.scanner;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class CouponScannerViewFactory extends PlatformViewFactory {

    private final BinaryMessenger messenger;
    private Activity activity;
    private ActivityPluginBinding binding;

    public CouponScannerViewFactory(@NonNull BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    public void updateActivity(Activity activity, ActivityPluginBinding binding) {
        this.activity = activity;
        this.binding = binding;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int id, Object args) {
        return new CouponScannerPlatformView(messenger, context, activity, binding, id,
                (Map<String, Object>) args);
    }
}
