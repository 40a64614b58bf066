// Stand-in for the Flutter engine (not served): called members only.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
