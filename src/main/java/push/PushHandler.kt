package push

/**
 * The base channel's `push:*` routes are the ones push.flutter.FlutterPushPlugin serves on
 * `jpush/channel`: one handler under both names (its companion's onMethodCall(activity, call, result)).
 */
typealias PushHandler = push.flutter.FlutterPushPlugin
