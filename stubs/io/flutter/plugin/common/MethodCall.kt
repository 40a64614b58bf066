// Stand-in for the Flutter engine (not served): called members only.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}
