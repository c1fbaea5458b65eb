// Stand-in for the Flutter embedding (not served by any registry): a named method channel over the BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        if (messenger == null || name == null) {
            throw new IllegalArgumentException("messenger and name must not be null");
        }
        this.messenger = messenger;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Sends a call to the Dart side; no reply comes back. */
    public void invokeMethod(String method, Object arguments) {
        messenger.sendToDart(name, method, arguments);
    }
}
