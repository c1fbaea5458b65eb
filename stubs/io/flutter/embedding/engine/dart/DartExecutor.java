// Stand-in for the Flutter embedding (not served by any registry): the engine's BinaryMessenger. It keeps
// the method and stream handlers by channel name and serves the Dart side's calls to them.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handlers are kept as MethodCallHandler and StreamHandler objects and called directly with Java
 * values; Flutter's DartExecutor keeps BinaryMessageHandlers per channel and passes codec-encoded
 * ByteBuffers through the engine.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, ActiveSink> activeSinks = new ConcurrentHashMap<>();
    private volatile DartListener dartListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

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

    @Override
    public void invokeFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        Reply reply = new Reply(result);
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            if (reply.done.get()) {
                throw e;
            }
            reply.error("error", e.getMessage(), stackTrace(e));
        } catch (Exception e) {
            // A checked exception (thrown from Kotlin) passes the channel's handler; the engine logs
            // it and answers with an empty reply, which Dart takes as no implementation.
            android.util.Log.e("DartMessenger", "Uncaught exception in binary message listener", e);
            if (!reply.done.get()) {
                reply.notImplemented();
            }
        }
    }

    @Override
    public boolean listenFromDart(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        ActiveSink previous = activeSinks.remove(channel);
        if (previous != null) {
            // A second listen replaces the first stream, as Flutter does: the old one is cancelled first.
            handler.onCancel(null);
        }
        ActiveSink active = new ActiveSink(channel, sink);
        activeSinks.put(channel, active);
        try {
            handler.onListen(arguments, active);
        } catch (RuntimeException e) {
            activeSinks.remove(channel, active);
            // The failure is sent to the caller's sink; in Flutter it is the error reply to the
            // listen call, which the Dart EventChannel reports as a Flutter error instead of
            // putting it on the stream.
            sink.error("error", e.getMessage(), null);
        }
        return true;
    }

    @Override
    public boolean cancelFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        ActiveSink active = activeSinks.remove(channel);
        if (active == null) {
            return false;
        }
        handler.onCancel(arguments);
        return true;
    }

    /**
     * Fire and forget: Flutter's invokeMethod can take a Result for Dart's answer, while here the
     * call only reaches the listener, and nothing comes back.
     */
    @Override
    public void sendToDart(String channel, String method, Object arguments) {
        DartListener listener = dartListener;
        if (listener != null) {
            listener.onInvoke(channel, method, arguments);
        }
    }

    @Override
    public void setDartListener(DartListener listener) {
        this.dartListener = listener;
    }

    private static String stackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** Passes one reply on; a second reply, or one off the main thread, throws, as in Flutter. */
    private static final class Reply implements MethodChannel.Result {
        private final MethodChannel.Result target;
        final AtomicBoolean done = new AtomicBoolean();

        Reply(MethodChannel.Result target) {
            this.target = target;
        }

        private void submit() {
            if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
                throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread. Current thread: "
                        + Thread.currentThread().getName());
            }
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        @Override
        public void success(Object result) {
            submit();
            target.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            submit();
            target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            submit();
            target.notImplemented();
        }
    }

    /** The sink of the channel's current stream: silent once the stream ended or was replaced or cancelled. */
    private final class ActiveSink implements EventChannel.EventSink {
        private final String channel;
        private final EventChannel.EventSink target;
        private final AtomicBoolean ended = new AtomicBoolean();

        ActiveSink(String channel, EventChannel.EventSink target) {
            this.channel = channel;
            this.target = target;
        }

        private boolean live() {
            return !ended.get() && activeSinks.get(channel) == this;
        }

        @Override
        public void success(Object event) {
            if (live()) {
                target.success(event);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (live()) {
                target.error(errorCode, errorMessage, errorDetails);
            }
        }

        @Override
        public void endOfStream() {
            if (live() && !ended.getAndSet(true)) {
                target.endOfStream();
            }
        }
    }
}
