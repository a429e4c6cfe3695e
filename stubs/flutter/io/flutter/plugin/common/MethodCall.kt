// Stand-in for the Flutter engine's MethodCall (no registry serves the engine's embedding):
// a method name and its arguments, as the app's Dart side sends them.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}
