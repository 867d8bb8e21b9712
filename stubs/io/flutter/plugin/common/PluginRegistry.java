/*
 * Stand-in for the Flutter embedding (not served here): the permission-result listener that
 * FlutterActivity forwards to.
 */
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
