/*
 * Stand-in for the Flutter embedding (not served here): holds the view factories and serves Dart's
 * flutter/platform_views create and dispose, adding each view to the activity's content.
 */
package io.flutter.plugin.platform;

import android.app.Activity;
import android.view.ViewGroup;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public void onMethodCall(Activity activity, MethodCall call, MethodChannel.Result result) {
        Integer id = call.argument("id");
        if ("create".equals(call.method)) {
            PlatformViewFactory factory = factories.get((String) call.argument("viewType"));
            if (factory == null || id == null) {
                result.error("error", "Unknown view type or id", null);
                return;
            }
            // The params reach the factory exactly as passed, with no codec decoding, unlike
            // Flutter.
            PlatformView view = factory.create(activity, id, call.argument("params"));
            views.put(id, view);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.getView());
            result.success(id);
        } else if ("dispose".equals(call.method)) {
            PlatformView view = views.remove(id);
            if (view != null) {
                ((ViewGroup) view.getView().getParent()).removeView(view.getView());
                view.dispose();
            }
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
