// Stand-in for the Flutter engine's messenger, which no registry here serves: calls pass as
// objects, with no binary codec, to the handler that a MethodChannel registered under its name.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands a call to the channel's handler, as the engine does for a call from Dart. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // An exception from a handler propagates here, whereas Flutter's MethodChannel replies
        // with an error instead.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
