/*
 * Checks that a marker call on the cursor channel lands in the input connection of the attached
 * activity's FlutterView, and which error code comes back when it cannot. Each test attaches the
 * plugin to the engine when it is built, then hands it activities through the ActivityAware calls
 * in the order a host would use. The marker is checked by building a CursorAnchorInfo from the
 * adaptor's private builder.
 */
package inputcursor

import android.app.Activity
import android.os.Build
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import channel.call
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.editing.InputConnectionAdaptor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CursorAnchorPluginTest {
    private val messenger = BinaryMessenger()
    private val plugin = CursorAnchorPlugin().apply {
        onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger))
    }
    private val marker = mapOf("horizontalPosition" to 7.5, "lineTop" to 2, "lineBaseline" to 3, "lineBottom" to 4)

    private fun setMarker() = messenger.call("android_input_cursor_anchor_updater", "setInputMarkerLocation", marker)

    /** An activity whose content view is a FlutterView that has made its input connection. */
    private fun flutterActivity(): Pair<Activity, InputConnectionAdaptor> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FlutterView(activity).also { activity.setContentView(it) }
        // The cast holds because the FlutterView here always makes an InputConnectionAdaptor.
        return activity to view.onCreateInputConnection(EditorInfo()) as InputConnectionAdaptor
    }

    private fun assertMarkerIn(adaptor: InputConnectionAdaptor) {
        // If the field is renamed, getDeclaredField throws; if the plugin left the field null, the
        // cast below fails.
        val field = InputConnectionAdaptor::class.java.getDeclaredField("mCursorAnchorInfoBuilder")
        val info = (field.apply { isAccessible = true }.get(adaptor) as CursorAnchorInfo.Builder).build()
        // The channel sent 7.5 and the integers 2, 3 and 4, and all four come back as floats, so
        // the plugin must convert every number to Float.
        assertEquals(7.5f, info.insertionMarkerHorizontal)
        assertEquals(2f, info.insertionMarkerTop)
        assertEquals(3f, info.insertionMarkerBaseline)
        assertEquals(4f, info.insertionMarkerBottom)
    }

    @Test
    fun markerReachesAdaptorBuilderAndRepliesRelease() {
        val (activity, adaptor) = flutterActivity()
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))

        assertEquals("Android ${Build.VERSION.RELEASE}", setMarker().value)
        assertMarkerIn(adaptor)
    }

    @Test
    fun errorsWithoutActivityOrFlutterViewThenReattachToNewActivity() {
        // With no activity attached the code is 1, and with a content view that is not a
        // FlutterView it is 3. Detaching for a config change goes back to 1.
        assertEquals("1", setMarker().errorCode)

        val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
        plain.setContentView(TextView(plain))
        plugin.onAttachedToActivity(ActivityPluginBinding(plain))
        assertEquals("3", setMarker().errorCode)

        plugin.onDetachedFromActivityForConfigChanges()
        assertEquals("1", setMarker().errorCode)

        val (recreated, adaptor) = flutterActivity()
        // Reattaching with a new activity must point the plugin at the new view's adaptor, which
        // is the one checked below.
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(recreated))
        assertEquals("Android ${Build.VERSION.RELEASE}", setMarker().value)
        assertMarkerIn(adaptor)
    }
}
