/*
 * Stand-in for the Flutter embedding (not served here): the codec a PlatformViewFactory names;
 * nothing is encoded in-process.
 */
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
