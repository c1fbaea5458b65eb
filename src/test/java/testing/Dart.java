/*
 * Starts MainActivity through Robolectric and talks to its Flutter engine's DartExecutor in both
 * directions. Calls into native code go through invokeFromDart or listenFromDart and are captured
 * in a Reply or an event list that callbacks may fill later. A listener records every
 * native-to-Dart invocation in invoked. Each public entry point idles the main looper before
 * returning, so posted work has run before the caller asserts; waitFor also lets real time pass
 * for background threads. The out consumer mirrors all traffic as readable lines.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import top.brimetor.mua.MainActivity;

/**
 * Plays the Dart side against the app as Android starts it: the Application from the manifest,
 * then MainActivity, whose engine's messenger carries the calls.
 */
public final class Dart {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final DartExecutor messenger;
    /** Calls the native side made to the Dart side: "channel method json". */
    public final List<String> invoked = new ArrayList<>();
    /** The values of the map replies by key, the latest kept (a runner line's $key names one). */
    public final Map<String, Object> replied = new HashMap<>();
    /**
     * Discards the log lines until printTo supplies a consumer.
     */
    private Consumer<String> out = s -> { };

    private Dart(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // start() calls create() before this constructor, so the executor is read from an activity
        // that has gone through onCreate.
        this.messenger = activity.getFlutterEngine().getDartExecutor();
    }

    public static Dart start() {
        return start(null);
    }

    public static Dart start(Intent launch) {
        ActivityController<MainActivity> c = launch == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, launch);
        c.create();
        Dart dart = new Dart(c);
        // Installed after create() but before start() and resume(), so invocations made during
        // those later lifecycle steps are recorded.
        dart.messenger.setDartListener((channel, method, args) -> {
            String line = channel + " " + method + ": " + Json.write(args);
            dart.invoked.add(line);
            dart.out.accept("<< invoke " + line);
        });
        // idle() then runs whatever the lifecycle posted to the main looper before the harness is
        // handed back.
        c.start().resume().visible();
        idle();
        return dart;
    }

    public Dart printTo(Consumer<String> out) {
        this.out = out;
        return this;
    }

    /** One reply of a method call. */
    public static final class Reply {
        /**
         * Stays none while the handler has not answered. The callbacks below fill this same object
         * later, so callers can hold it and read it again after an activity result or a wait.
         */
        public String kind = "none"; // none, success, error, notImplemented
        public Object value;
        public String code;
        public String message;
        public Object details;

        @Override
        public String toString() {
            switch (kind) {
                case "success":
                    return "reply " + Json.write(value);
                case "error":
                    return "error " + code + " " + message + (details == null ? "" : " " + Json.write(details));
                default:
                    return kind;
            }
        }
    }

    public Reply call(String channel, String method, Object args) {
        Reply reply = new Reply();
        messenger.invokeFromDart(channel, new MethodCall(method, args), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.kind = "success";
                reply.value = result;
                // Each key of a map reply is stored in its string form, and a later reply
                // overwrites the same key.
                if (result instanceof Map) ((Map<?, ?>) result).forEach((k, v) -> replied.put(String.valueOf(k), v));
                out.accept("<< reply " + channel + " " + method + ": " + Json.write(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.kind = "error";
                reply.code = code;
                reply.message = message;
                reply.details = details;
                out.accept("<< error " + channel + " " + method + ": " + code + " " + message
                        + (details == null ? "" : " " + Json.write(details)));
            }

            @Override
            public void notImplemented() {
                reply.kind = "notImplemented";
                out.accept("<< notImplemented " + channel + " " + method);
            }
        });
        // One idle runs replies posted to the main looper. A reply that waits on an activity
        // result or a background thread arrives later, into the returned object.
        idle();
        return reply;
    }

    /** Listens on an event channel; the list collects the events, errors and the end. */
    public List<Object> listen(String channel, Object args) {
        List<Object> events = new ArrayList<>();
        boolean handled = messenger.listenFromDart(channel, args, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                events.add(event);
                out.accept("<< event " + channel + ": " + Json.write(event));
            }

            @Override
            public void error(String code, String message, Object details) {
                events.add("error " + code + " " + message);
                out.accept("<< event-error " + channel + ": " + code + " " + message);
            }

            @Override
            public void endOfStream() {
                events.add("endOfStream");
                out.accept("<< endOfStream " + channel);
            }
        });
        // handled is false when no stream handler is registered for the channel; this is only
        // logged, and an empty list comes back.
        if (!handled) out.accept("<< no stream handler " + channel);
        idle();
        return events;
    }

    /** Creates a platform view as Flutter would for a widget of that view type. */
    public PlatformView view(String type, int id, Object params) {
        PlatformView view = activity.getFlutterEngine().getPlatformViewRegistry()
                .createView(activity, type, id, params);
        // A null result means no factory for that view type; otherwise the log names the class of
        // the platform view's Android View.
        out.accept("<< view " + type + " " + id + ": "
                + (view == null ? "no factory" : String.valueOf(view.getView() == null ? null : view.getView().getClass().getName())));
        idle();
        return view;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass: real time for the background threads, the same on the main looper's clock. */
    public static void waitFor(long ms) {
        // Steps in 10 ms slices: each slice sleeps 10 ms of real time, then advances the looper
        // clock by at most the remaining time, so for ms = 25 the clock moves 10, 10 and 5.
        for (long passed = 0; passed < ms; passed += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the wait ends early, skipping the final
                // idle.
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - passed)));
        }
        idle();
    }
}
