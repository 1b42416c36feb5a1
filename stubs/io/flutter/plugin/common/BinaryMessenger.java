package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's BinaryMessenger: it hands a MethodCall from the Dart side to the handler that is set on
 * the channel of that name, without encoding it. A channel with no handler gives no reply, as in Flutter.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** The Dart side's call on the channel named channel; the reply goes to result. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            // The handler runs at once on the sender's thread; Flutter delivers Dart calls
            // asynchronously.
            handler.onMethodCall(call, result);
        }
    }
}
