/*
 * Turns a channel call into a recorded reply: call sends the call through the messenger, and
 * Reply's three callbacks each fill one of its fields.
 */
package channel

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Records the reply that a handler gives to one call. */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result }
    /**
     * Only the error code is kept; the message and details are dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode }
    override fun notImplemented() { notImplemented = true }
}

/** Sends a call on a channel as a Dart app would, and gives back its reply. */
fun BinaryMessenger.call(channel: String, method: String, arguments: Any?) =
    Reply().also { send(channel, MethodCall(method, arguments), it) }
