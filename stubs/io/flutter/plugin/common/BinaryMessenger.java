// Stand-in for the Flutter embedding (not served by any registry): the messenger between the native
// side and the Dart side, routing by channel name. In place of Flutter's binary messages it keeps the
// channel handlers and lets the Dart side (a runner or a test) call them directly.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Receives what the native side sends to Dart (MethodChannel.invokeMethod). */
    interface DartListener {
        void onInvoke(String channel, String method, Object arguments);
    }

    // Native side: handlers of incoming calls, by channel name. A null handler unregisters.

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    // Dart side: calls into the native handlers.

    /**
     * Calls the channel's handler; the reply goes to result, once. An unregistered channel answers
     * notImplemented(); a handler that throws before replying answers error("error", message, stack trace).
     */
    void invokeFromDart(String channel, MethodCall call, MethodChannel.Result result);

    /**
     * Starts listening on an event channel: events then go to sink until cancel, endOfStream or a new
     * listen on the same channel. Returns false when no stream handler is registered for the channel.
     */
    boolean listenFromDart(String channel, Object arguments, EventChannel.EventSink sink);

    /** Stops the active stream of the channel. Returns false when there is none. */
    boolean cancelFromDart(String channel, Object arguments);

    // Native to Dart.

    /** Hands a call to the Dart listener; dropped when none is set. */
    void sendToDart(String channel, String method, Object arguments);

    void setDartListener(DartListener listener);
}
