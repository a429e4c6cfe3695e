// Stand-in for the Flutter engine's BinaryMessenger (no registry serves the engine's embedding):
// calls from the Dart side reach the handler set for their channel.
package io.flutter.plugin.common

interface BinaryMessenger {
    /**
     * Flutter's setMessageHandler takes a BinaryMessageHandler for encoded messages; this one
     * takes the method handler itself.
     */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
