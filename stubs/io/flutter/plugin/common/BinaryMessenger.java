/*
 * Stand-in for the Flutter embedding (not served here): the channel hub between the platform and
 * the Dart side. Messages pass in-process as plain objects, with no byte codec.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** The platform side of one channel: answers the calls that Dart sends on it. */
    interface MessageHandler {
        void onMessage(MethodCall call, MethodChannel.Result reply);
    }

    /** The Dart side: receives everything the platform sends on any channel. */
    interface DartListener {
        void onMessage(String channel, String method, Object arguments);
    }

    void setMessageHandler(String channel, MessageHandler handler);

    void send(String channel, String method, Object arguments);
}
