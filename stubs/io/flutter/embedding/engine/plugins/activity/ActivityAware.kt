// Stand-in for the Flutter embedding's ActivityAware and ActivityPluginBinding: the host hands
// an ActivityAware plugin its activity, and a new one after a configuration change.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * This holds only the activity; Flutter's binding also takes listeners.
 */
class ActivityPluginBinding(val activity: Activity)
