/*
 * Answers "setInputMarkerLocation" calls from Flutter by sending the caret position to the Android
 * input method. onMethodCall finds the FlutterView in the activity's content view, stores the four
 * coordinates in the companion fields and passes a CursorAnchorInfo to InputMethodManager. The
 * builder for that info comes from obtainCursorAnchorInfoBuilder, which reaches the input
 * connection's own builder by reflection and caches it weakly. The ActivityAware callbacks set and
 * clear the activity field, so a call made while no activity is attached fails with error "1".
 */
package inputcursor

import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.os.Build
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.InputMethodManager
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.editing.InputConnectionAdaptor
import io.flutter.plugin.editing.TextInputPlugin
import java.lang.ref.WeakReference

class CursorAnchorPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var channel : MethodChannel
    var activity: Activity? = null
    /**
     * Held weakly so this plugin does not keep the input connection's builder alive; once the
     * reference is cleared, the next call repeats the reflective lookup.
     */
    var cursorBuilderRef: WeakReference<CursorAnchorInfo.Builder>? = null
    /**
     * Never modified after construction, so it stays the identity matrix and the marker
     * coordinates reach the input method unchanged.
     */
    val matrix = Matrix()

    // reflect fields
    val textInputPluginField by lazy {
        try {
            FlutterView::class.java.getDeclaredField("textInputPlugin").apply {
                isAccessible = true
            }
        } catch (e: Exception) {
            null
        }
    }
    val cursorBuilderField by lazy {
        try {
            InputConnectionAdaptor::class.java.getDeclaredField("mCursorAnchorInfoBuilder").apply {
                isAccessible = true
            }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        // last insertion marker location
        @JvmField var horizontalPosition = 0F
        @JvmField var lineTop = 0F
        @JvmField var lineBottom = 0F
        @JvmField var lineBaseline = 0F
    }

    private fun obtainCursorAnchorInfoBuilder(view: FlutterView): CursorAnchorInfo.Builder {
        cursorBuilderRef?.get()?.let { return it }

        val builder = textInputPluginField?.get(view)?.let {
            (it as? TextInputPlugin)?.lastInputConnection as? InputConnectionAdaptor
        }?.let {
            // An existing builder in the adaptor is reused; otherwise a new one is written back
            // into the adaptor, so the plugin and the adaptor share one instance.
            val mayOriginBuilder = cursorBuilderField?.get(it) as? CursorAnchorInfo.Builder
            if (mayOriginBuilder != null) {
                // will use origin CursorAnchorInfoBuilder
                mayOriginBuilder
            } else {
                // just make a new CursorAnchorInfo.Builder
                CursorAnchorInfo.Builder().also { ncb ->
                    cursorBuilderField?.set(it, ncb)
                }
            }
        } ?: return CursorAnchorInfo.Builder() // no adaptor found, not cached
        cursorBuilderRef = WeakReference(builder)
        return builder
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "android_input_cursor_anchor_updater")
        channel.setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "setInputMarkerLocation" -> {
                val activity = activity ?: return result.error("1", "activity not bind", null)
                val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val contentView = (activity.findViewById(
                    Window.ID_ANDROID_CONTENT
                ) as ViewGroup?) ?: return result.error("2", "content view not found", null)
                // Only direct children of the content view are checked, and the first FlutterView
                // found is used.
                val flutterView = run viewFor@ {
                    for (i in 0 until contentView.childCount) {
                        val child = contentView.getChildAt(i)
                        if (child is FlutterView) {
                            return@viewFor child
                        }
                    }
                    return@viewFor null
                } ?: return result.error("3", "flutter view not found", null)
                // Each of the four keys must map to a Number; a missing key or another type makes
                // the cast throw instead of returning a channel error.
                val arguments = call.arguments as Map<String, Any>

                horizontalPosition = (arguments["horizontalPosition"] as Number).toFloat()
                lineTop = (arguments["lineTop"] as Number).toFloat()
                lineBaseline = (arguments["lineBaseline"] as Number).toFloat()
                lineBottom = (arguments["lineBottom"] as Number).toFloat()

                // All four coordinates are sent with FLAG_HAS_VISIBLE_REGION, so the input method
                // treats the marker as fully visible.
                inputMethodManager.updateCursorAnchorInfo(
                    flutterView,
                    obtainCursorAnchorInfoBuilder(flutterView)
                        .setMatrix(matrix)
                        .setInsertionMarkerLocation(
                            horizontalPosition,
                            lineTop,
                            lineBaseline,
                            lineBottom,
                            CursorAnchorInfo.FLAG_HAS_VISIBLE_REGION
                        )
                        .build()
                )

                // A successful call replies with the Android release string, not with the stored
                // position.
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            else -> result.notImplemented()
        }
    }
}
