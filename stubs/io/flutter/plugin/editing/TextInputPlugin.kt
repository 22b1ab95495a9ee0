// Stand-in for the Flutter embedding's TextInputPlugin and InputConnectionAdaptor: the plugin
// makes an adaptor for its view and keeps the last one; the adaptor has a private
// CursorAnchorInfo.Builder field, which CursorAnchorPlugin reads and writes by reflection.
package io.flutter.plugin.editing

import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.CursorAnchorInfo
import android.view.inputmethod.InputConnection

class TextInputPlugin(private val view: View) {
    var lastInputConnection: InputConnection? = null
        private set

    /**
     * This always returns an adaptor, whereas Flutter's returns null while no text field has input
     * focus.
     */
    fun createInputConnection(): InputConnection =
        InputConnectionAdaptor(view).also { lastInputConnection = it }
}

class InputConnectionAdaptor(view: View) : BaseInputConnection(view, true) {
    @Suppress("unused")
    private var mCursorAnchorInfoBuilder: CursorAnchorInfo.Builder? = null
}
