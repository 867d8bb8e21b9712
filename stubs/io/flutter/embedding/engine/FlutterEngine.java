/*
 * Stand-in for the Flutter embedding (not served here): holds the messenger, the platform view
 * registry and the plugins; serves flutter/platform_views for the activity it was built for.
 */
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final Plugins plugins;

    public FlutterEngine(Activity activity) {
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(
                activity.getApplicationContext(), dartExecutor, platformViewRegistry));
        dartExecutor.setMessageHandler("flutter/platform_views",
                (call, reply) -> platformViewRegistry.onMethodCall(activity, call, reply));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public static class Plugins {
        private final FlutterPlugin.FlutterPluginBinding pluginBinding;
        private final List<FlutterPlugin> added = new ArrayList<>();
        private ActivityPluginBinding activityBinding;

        Plugins(FlutterPlugin.FlutterPluginBinding pluginBinding) {
            this.pluginBinding = pluginBinding;
        }

        /**
         * A plugin added twice is stored and attached twice here, while Flutter ignores a plugin
         * whose class is already registered.
         */
        public void add(FlutterPlugin plugin) {
            added.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public ActivityPluginBinding getActivityPluginBinding() {
            return activityBinding;
        }

        /**
         * An activity already bound is not detached first, unlike Flutter, which detaches its
         * plugins from the earlier activity before attaching them to the new one.
         */
        public void attachToActivity(Activity activity) {
            activityBinding = new ActivityPluginBinding(activity);
            for (FlutterPlugin plugin : added) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                }
            }
        }

        public void detach() {
            for (FlutterPlugin plugin : added) {
                if (activityBinding != null && plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
                plugin.onDetachedFromEngine(pluginBinding);
            }
            activityBinding = null;
            added.clear();
        }
    }
}
