// The start: does the host's part under Robolectric, as the Flutter engine would, and sends calls
// on both channels as a Dart app would, printing each call and its reply.
// Run: mvn -q test -Dtest=Example
package example

import android.app.Activity
import android.view.inputmethod.EditorInfo
import inputcursor.CursorAnchorPlugin
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import veldara.ClipboardPlusPlugin

@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * One messenger stands in for the engine: both plugins register their channels on it, and send
     * passes each call to the handler that holds that channel name.
     */
    private val messenger = BinaryMessenger()

    @Test
    fun start() {
        // setup() runs the activity through create, start and resume, so it can take a content
        // view straight away.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FlutterView(activity)
        activity.setContentView(view)
        // As the input method does when the view takes focus.
        view.requestFocus()
        // TextInputPlugin keeps this adaptor as its last connection, and the marker sent at the
        // end is checked in that adaptor.
        view.onCreateInputConnection(EditorInfo())

        val binding = FlutterPluginBinding(activity.applicationContext, messenger)
        // Both plugins get the same binding, so their channels share one messenger and one
        // context.
        ClipboardPlusPlugin().onAttachedToEngine(binding)
        CursorAnchorPlugin().apply {
            onAttachedToEngine(binding)
            // Without an attached activity whose content view is a FlutterView, the marker call
            // replies with an error instead of the release string.
            onAttachedToActivity(ActivityPluginBinding(activity))
        }

        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)
        // Each entry maps a format name to its bytes, so the text is sent as UTF-8 bytes rather
        // than as a String.
        send("veldara", "write", mapOf("text" to "Hello".toByteArray(), "image/png" to png))
        // The reply holds the written formats, "text" and "image/png", not only the types listed.
        send("veldara", "read", listOf("text/plain", "text/html"))
        send("android_input_cursor_anchor_updater", "setInputMarkerLocation",
            mapOf("horizontalPosition" to 7.5, "lineTop" to 2, "lineBaseline" to 3, "lineBottom" to 4))
    }

    /**
     * The tests show that both plugins reply before send returns, so each reply is printed right
     * under its call.
     */
    private fun send(channel: String, method: String, arguments: Any) {
        println("$channel $method ${show(arguments)}")
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = println("  -> ${show(result)}")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("  -> error $errorCode: $errorMessage")
            override fun notImplemented() = println("  -> not implemented")
        })
    }

    /**
     * A map prints entry by entry, recursing into values, and a byte array prints as two-digit
     * hex, so the PNG bytes show as <89 50 4e 47 0d 0a 1a 0a>. Anything else, such as the read
     * list, uses toString.
     */
    private fun show(value: Any?): String = when (value) {
        is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
        is ByteArray -> value.joinToString(" ", "<", ">") { "%02x".format(it) }
        else -> value.toString()
    }
}
