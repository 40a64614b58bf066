// Stand-in for the Flutter engine (not served): called members only.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        // This stores the handler as is; Flutter's MethodChannel wraps it to decode messages.
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}
