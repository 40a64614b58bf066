// Stand-in for the Flutter engine (not served): called members only.
// Keeps the listeners added to it, so that the code playing the engine can hand them activity results.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    val listeners = ArrayList<PluginRegistry.ActivityResultListener>()

    /**
     * Listeners are only stored here, and nothing removes them; in Flutter the engine calls them
     * with activity results.
     */
    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners.add(listener)
    }
}
