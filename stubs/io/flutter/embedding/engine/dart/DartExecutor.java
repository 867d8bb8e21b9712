/*
 * Stand-in for the Flutter embedding (not served here): the engine's messenger. The platform's
 * channels register here; the Dart side (the example and the tests) calls them with dispatch and
 * hears what the platform sends through its DartListener.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MessageHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        if (dartListener != null) {
            dartListener.onMessage(channel, method, arguments);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** A call from Dart; a channel with no handler answers notImplemented, as a missing plugin. */
    public void dispatch(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(new MethodCall(method, arguments), reply);
        }
    }
}
