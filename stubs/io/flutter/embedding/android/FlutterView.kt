// Stand-in for the Flutter embedding's FlutterView: a view that takes text input through its
// private textInputPlugin, which makes the input connection.
package io.flutter.embedding.android

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import io.flutter.plugin.editing.TextInputPlugin

class FlutterView(context: Context) : View(context) {
    private val textInputPlugin = TextInputPlugin(this)

    init {
        isFocusableInTouchMode = true
    }

    override fun onCheckIsTextEditor() = true

    /**
     * outAttrs is ignored here, whereas Flutter's view passes it on for its input plugin to fill.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection =
        textInputPlugin.createInputConnection()
}
