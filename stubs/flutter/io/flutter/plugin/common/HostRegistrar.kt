// Stand-in for the Flutter engine's side of a plug-in (no registry serves the engine's embedding):
// the Registrar that it hands to registerWith, which routes a Dart method call to its channel's
// handler and the activity's results to the listeners, as the engine does.
package io.flutter.plugin.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class HostRegistrar(private val activity: Activity) : PluginRegistry.Registrar, BinaryMessenger {

    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val listeners = CopyOnWriteArrayList<PluginRegistry.ActivityResultListener>()

    override fun activity() = activity
    override fun context(): Context = activity
    override fun messenger() = this

    override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) = apply { listeners.add(listener) }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** a call from the Dart side: what it answers, NOT_IMPLEMENTED, or null when no answer comes in waitMs */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null, waitMs: Long = 2000): Any? {
        val answers = LinkedBlockingQueue<Any>()
        val result = object : MethodChannel.Result {
            // A null success reaches the caller as Unit, where Flutter passes null on to Dart.
            override fun success(result: Any?) { answers.add(result ?: Unit) }
            override fun notImplemented() { answers.add(NOT_IMPLEMENTED) }
        }
        // The handler runs on the caller's thread, not on the main thread where Flutter delivers
        // method calls.
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
        return answers.poll(waitMs, TimeUnit.MILLISECONDS)
    }

    /** the activity's onActivityResult, handed to the listeners until one takes it */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
            listeners.any { it.onActivityResult(requestCode, resultCode, data) }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
