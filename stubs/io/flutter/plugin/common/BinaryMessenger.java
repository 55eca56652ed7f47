// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served): the host's side
// of the channels. Channels register their handlers under their names; the host delivers to them.
package io.flutter.plugin.common;

/**
 * Flutter's offers send and setMessageHandler, not these.
 */
public interface BinaryMessenger {
    /** A null handler removes the channel's handler; a new one replaces it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
