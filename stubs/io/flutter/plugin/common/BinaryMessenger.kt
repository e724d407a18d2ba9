// Stand-in for the Flutter engine's messenger: it holds the handler that each channel registers
// under the channel's name, and is the way in for a caller acting as Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    /** Dart calls [method] on [channel]; the reply comes through [result]. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        // Arguments pass without codec encoding, and an unregistered channel throws, where Flutter
        // replies empty.
        methodHandlers.getValue(channel).onMethodCall(MethodCall(method, arguments), result)
    }

    /** Dart listens on the event [channel]; events come through [events]. */
    fun listen(channel: String, arguments: Any?, events: EventChannel.EventSink) {
        streamHandlers.getValue(channel).onListen(arguments, events)
    }

    /** Dart cancels its stream on the event [channel]. */
    fun cancel(channel: String, arguments: Any?) {
        streamHandlers.getValue(channel).onCancel(arguments)
    }
}
