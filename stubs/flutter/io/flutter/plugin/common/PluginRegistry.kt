// Stand-in for the Flutter engine's PluginRegistry (no registry serves the engine's embedding).
package io.flutter.plugin.common

import android.app.Activity
import android.content.Context
import android.content.Intent

interface PluginRegistry {

    /**
     * Flutter's Registrar has more members than these, among them activeContext and
     * addRequestPermissionsResultListener.
     */
    interface Registrar {
        fun activity(): Activity
        fun context(): Context
        fun messenger(): BinaryMessenger
        fun addActivityResultListener(listener: ActivityResultListener): Registrar
    }

    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
