/*
 * Stand-in for the Flutter embedding (not served here): Dart's "listen" and "cancel" calls reach
 * the stream handler; events go to Dart as "success", "error" and "endOfStream" on the channel.
 */
package io.flutter.plugin.common;

public class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        EventSink sink = new EventSink() {
            @Override
            public void success(Object event) {
                messenger.send(name, "success", event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the code and message reach Dart, joined as one string, and the details are
                // dropped; Flutter sends all three to Dart.
                messenger.send(name, "error", errorCode + ": " + errorMessage);
            }

            @Override
            public void endOfStream() {
                messenger.send(name, "endOfStream", null);
            }
        };
        messenger.setMessageHandler(name, handler == null ? null : (call, reply) -> {
            if ("listen".equals(call.method)) {
                // A second listen does not cancel the first stream, unlike Flutter.
                handler.onListen(call.arguments, sink);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
            } else {
                reply.notImplemented();
                return;
            }
            reply.success(null);
        });
    }
}
