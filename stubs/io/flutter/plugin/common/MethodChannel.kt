// Stand-in for the Flutter embedding's MethodChannel: registers its handler with the messenger
// under the channel's name; null removes it.
package io.flutter.plugin.common

/**
 * There is no codec and no invokeMethod, so calls only flow in from the messenger.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
