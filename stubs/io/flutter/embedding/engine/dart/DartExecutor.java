// Stand-in for Flutter's DartExecutor (the Flutter embedding is not served): the messenger that
// hands the Dart side's calls to the handler registered under the channel's name and gives back
// what its Result received, and starts or cancels listening on an event channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handlers get Java objects directly on the caller's thread, with no codec, unlike Flutter's
 * DartExecutor, which passes encoded ByteBuffers.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** A call from the Dart side; the reply fills in when the handler answers, now or later. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // An exception from the handler reaches the caller here, whereas Flutter's
            // MethodChannel catches it and replies with an error.
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The Dart side starts listening on an event channel; false when nothing is registered. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, sink);
        return true;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }

    /** What a handler's Result received, in order. */
    public static class Reply implements MethodChannel.Result {
        /**
         * Keeps every answer, where Flutter rejects a second reply with an IllegalStateException.
         */
        public final List<Object[]> answers = new ArrayList<>();

        @Override
        public void success(Object result) {
            answers.add(new Object[]{"success", result});
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answers.add(new Object[]{"error", errorCode, errorMessage, errorDetails});
        }

        @Override
        public void notImplemented() {
            answers.add(new Object[]{"notImplemented"});
        }

        public boolean answered() {
            return !answers.isEmpty();
        }

        /** The first answer's kind: success, error or notImplemented; null before any. */
        public String kind() {
            return answers.isEmpty() ? null : (String) answers.get(0)[0];
        }

        /** The first success's value, or the first error's code. */
        public Object value() {
            return answers.isEmpty() || answers.get(0).length < 2 ? null : answers.get(0)[1];
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            for (Object[] answer : answers) {
                text.append(text.length() == 0 ? "" : "; ").append(java.util.Arrays.deepToString(answer));
            }
            return answers.isEmpty() ? "(no answer yet)" : text.toString();
        }
    }
}
