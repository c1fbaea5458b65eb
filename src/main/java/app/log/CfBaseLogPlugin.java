/*
 * Bridges the Flutter method channel named cf_base_log to the LogManager singleton. Attaching
 * creates the channel, hands it and the application context to LogManager, and registers this
 * object as the handler; detaching unhooks both. Each incoming call is dispatched by method name
 * to a LogManager operation and answers the result once, with null, a boolean, or notImplemented
 * for unknown names. The static getLongArg and getStringArg helpers read typed values from the
 * argument map and fall back to a default when a value is missing or has another type.
 */
package app.log;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class CfBaseLogPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Set in onAttachedToEngine; onDetachedFromEngine clears its handler but keeps the reference,
     * so a later attach replaces it.
     */
    public MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "cf_base_log");
        channel.setMethodCallHandler(this);

        // initContext keeps only the first non-null context, so reattaching to a new engine keeps
        // the original application context while the channel below is swapped.
        LogManager logManager = LogManager.getInstance();
        logManager.initContext(flutterPluginBinding.getApplicationContext());
        logManager.setChannel(channel);
    }



    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // Clearing the channel in LogManager stops forwardToChannel from invoking a detached
        // channel, while writing through the log writer continues.
        LogManager.getInstance().setChannel(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        switch (call.method) {
            case "cflog":
                // Null or empty messages are dropped inside logInfo, but the call still reports
                // success.
                LogManager.getInstance().logMessage((String) call.arguments);
                result.success(null);
                break;
            case "cflogWithLevel":
                // The map carries msg, an optional numeric level and an optional tag;
                // LogManager.logWithLevel applies the defaults.
                LogManager.getInstance().logWithLevel((HashMap<String, Object>) call.arguments);
                result.success(null);
                break;
            case "setup_cflog":
                // A non-map argument is ignored and the call still succeeds, so the Dart side
                // cannot tell whether the ids were stored.
                if (call.arguments instanceof HashMap) {
                    HashMap<String, String> params = (HashMap<String, String>) call.arguments;
                    LogManager.getInstance().setIds(params.get("deviceID"), params.get("bizID"));
                }
                result.success(null);
                break;
            case "sendWithMail":
                // Answers with LogManager's boolean, which is false when the ids are unset, the
                // map is empty or no recipients are given.
                boolean sent = LogManager.getInstance().sendWithMail((HashMap<String, Object>) call.arguments);
                result.success(sent);
                break;
            case "uploadLog":
                // A null or non-map argument becomes an empty map, so uploadLog sees fromMQ as
                // false and no uid.
                if (call.arguments instanceof HashMap) {
                    LogManager.getInstance().uploadLog((HashMap<String, Object>) call.arguments);
                } else {
                    LogManager.getInstance().uploadLog(new HashMap<>());
                }
                result.success(null);
                break;
            case "setup_cflog_ext":
                if (call.arguments instanceof Map) {
                    Map<String, Object> args = (Map<String, Object>) call.arguments;
                    String namePrefix = getStringArg(args, "namePrefix", null);
                    // An empty or missing prefix answers false before LogManager is reached, where
                    // setupFileLogging would throw IllegalArgumentException.
                    if (TextUtils.isEmpty(namePrefix)) {
                        result.success(false);
                        return;
                    }
                    String cacheDir = getStringArg(args, "cacheDir", null);
                    String logDir = getStringArg(args, "logDir", null);
                    // -1 stands for an absent or non-Integer size or age and is passed on
                    // unchanged to setupFileLogging.
                    long maxFileSize = getLongArg(args, "maxFileSize", -1L);
                    long maxAliveTime = getLongArg(args, "maxAliveTime", -1L);
                    LogManager.getInstance().setupFileLogging(namePrefix, cacheDir, logDir, maxFileSize, maxAliveTime);
                    // Answers true even when file logging was already set up, because
                    // setupFileLogging silently keeps the first writer.
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Only Integer values are accepted; a Long, which the Flutter standard codec produces for
     * values outside 32 bits, or a Double returns defaultValue. For example 5242880 gives
     * 5242880L, but 5.0 gives the default.
     */
    public static long getLongArg(Map<String, Object> map, String key, long defaultValue) {
        Object value = map.get(key);
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else {
            return defaultValue;
        }

    }

    /**
     * Values of other types, such as numbers, are not converted and yield defaultValue.
     */
    public static String getStringArg(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        if (value instanceof String) {
            return (String) value;
        } else {
            return defaultValue;
        }
    }
}
