/*
 * Acts as the process-wide logging hub: one instance holds the application context, the device and
 * business ids, a lazily created log writer and an optional Flutter channel. The log methods drop
 * empty messages, write through getLogWriter, then forward the message and level to the channel,
 * posting to the main thread when called from another thread. setupFileLogging must run before the
 * first log call to take effect, because getLogWriter otherwise creates a BaseLogger and
 * setupFileLogging then keeps the writer that already exists. Mail and upload requests need both
 * ids from setIds; without them an error is logged and nothing is sent.
 */
package app.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;

public class LogManager {

    public Context context;
    public String deviceId;
    public String bizId;

    public BaseLog logWriter;
    public MethodChannel channel;

    /**
     * Bound to the main looper so that posted channel calls run on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LogManager() {

    }

    // 获取单例对象
    public static LogManager getInstance() {
        // The Holder class is initialized on the first getInstance call, and JVM class
        // initialization makes that creation thread safe without explicit locking.
        return Holder.INSTANCE;
    }

    // 静态内部类实现单例
    public static class Holder {
        @SuppressLint("StaticFieldLeak")
        public static final LogManager INSTANCE = new LogManager();
    }

    @Deprecated
    public static void init(Context context) {
        //全局context，context传一次就好
        LogManager.getInstance().initContext(context);
    }

    // setChannel to send logs to Flutter
    public void setChannel(MethodChannel channel) {
        this.channel = channel;
    }

    public void initContext(Context context) {
        // Only the first non-null context is kept, reduced to its application context so the
        // singleton holds no Activity.
        if (context != null && this.context == null) {
            this.context = context.getApplicationContext();
        }
    }

    // set your biz id and device id
    public void setIds(String deviceId, String bizId) {
        this.deviceId = deviceId;
        this.bizId = bizId;
    }

    // write log to file, first call is valid
    public synchronized void setupFileLogging(String namePrefix, String cacheDir, String logDir, long maxFileSize, long maxAliveTime) {
        //已经设置过则不再设置
        if (logWriter != null) {
            // This method and getLogWriter share the instance lock, so two writers cannot be
            // created concurrently.
            return;
        }
        if (TextUtils.isEmpty(namePrefix)) {
            throw new IllegalArgumentException("namePrefix is empty");
        }
        // Uses the context captured by initContext; if that has not run yet, context is null here.
        this.logWriter = new FileLogger(context, namePrefix, cacheDir, logDir, maxFileSize, maxAliveTime);
    }

    public void logObject(Object object) {
        if (object == null) {
            return;
        }
        logInfo(object.toString());
    }

    public void logMessage(String msg) {
        logInfo(msg);
    }

    public void logError(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        getLogWriter().writeLog(LogLevel.ERROR, msg, null);
        forwardToChannel(msg, LogLevel.ERROR);
    }

    public void logInfo(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        getLogWriter().writeLog(LogLevel.INFO, msg, null);
        forwardToChannel(msg, LogLevel.INFO);
    }

    public void logErrorWithTag(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) return;
        if (TextUtils.isEmpty(tag)) {
            logError(msg);
            return;
        }
        getLogWriter().writeLog(LogLevel.ERROR, msg, tag);
        // Tag and message are joined with no separator for the channel, so tag Net and msg timeout
        // give Nettimeout, while the writer receives them separately.
        forwardToChannel(tag + "" + msg, LogLevel.ERROR);
    }

    public void logInfoWithTag(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) return;
        if (TextUtils.isEmpty(tag)) {
            logInfo(msg);
            return;
        }
        getLogWriter().writeLog(LogLevel.INFO, msg, tag);
        forwardToChannel(tag + "" + msg, LogLevel.INFO);
    }

    public void logWithLevel(HashMap<String, Object> log) {
        String msg = (String) log.get("msg");
        if (!TextUtils.isEmpty(msg)) {
            // A missing or non-numeric level defaults to WARNING (900), and a value such as 850
            // maps to INFO.
            LogLevel level = LogLevel.fromValue(log.get("level") instanceof Number ? ((Number) log.get("level")).intValue() : LogLevel.WARNING.level);
            String tag = log.get("tag") instanceof String ? (String) log.get("tag") : null;
            getLogWriter().writeLog(level, msg, tag);
            // Unlike the tagged methods, the forwarded text leaves out the tag.
            forwardToChannel(msg, level);
        }
    }

    public void logMessageWithTag(String tag, String msg) {
        logInfoWithTag(tag, msg);
    }

    // ✅ 所有 invokeMethod 都统一封装到主线程
    public final void forwardToChannel(String msg, LogLevel level) {
        if (channel != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("msg", msg);
            data.put("level", level.level);
            // Calls already on the main thread invoke the channel at once; calls from other
            // threads are queued.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                channel.invokeMethod("logLevel", data);
            } else {
                // The queued lambda checks channel again through sendLogLevel, so a detach between
                // posting and running drops the message.
                mainHandler.post(() -> sendLogLevel(data));
            }
        }
    }

    private void sendLogLevel(HashMap<String, Object> logData) {
        if (channel != null) {
            channel.invokeMethod("logLevel", logData);
        }
    }

    public boolean sendWithMail(HashMap<String, Object> mailInfo) {
        if (TextUtils.isEmpty(bizId) || TextUtils.isEmpty(deviceId)) {
            // The refusal is itself logged, so it is written and forwarded like any other error.
            this.logErrorWithTag("CFBaseLog", "not send email due to no biz or deviceId");
            return false;
        }
        if (mailInfo.isEmpty()) {
            return false;
        }
        try {
            // The value is cast without a check; a non-list value raises ClassCastException, which
            // the catch turns into false.
            List<String> mailTos = (List<String>) mailInfo.get("toRecipients");
            if (mailTos != null && !mailTos.isEmpty()) {
                return getLogWriter().canUpload(mailTos, bizId, deviceId);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public void uploadLog(HashMap<String, Object> uploadInfo) {
        if (TextUtils.isEmpty(bizId) || TextUtils.isEmpty(deviceId)) {
            this.logErrorWithTag("CFBaseLog", "not upload log due to no biz or deviceId");
            return;
        }
        boolean fromMQ;
        // Only a real Boolean counts, so a string such as true is treated as false.
        if (uploadInfo.containsKey("fromMQ") && uploadInfo.get("fromMQ") instanceof Boolean) {
            fromMQ = (boolean) uploadInfo.get("fromMQ");
        } else {
            fromMQ = false;
        }
        Object uidObj = uploadInfo.get("uid");
        // Any uid type is converted with toString, so a numeric uid 42 becomes "42".
        String uid = uidObj != null ? uidObj.toString() : null;
        getLogWriter().uploadFromJava(fromMQ, bizId, deviceId, uid);
    }

    public final synchronized BaseLog getLogWriter() {
        if (logWriter == null) {
            // Fallback writer when setupFileLogging has not run; once it exists, later file
            // logging setup is ignored.
            logWriter = new BaseLogger(context);
        }
        return logWriter;
    }
}
