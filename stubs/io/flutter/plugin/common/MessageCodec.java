/*
 * Stand-in for the Flutter embedding (not served here): only a type for PlatformViewFactory's
 * constructor; messages pass as plain objects.
 */
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
