// Stand-in for the Flutter engine (not served): called members only.
// Keeps each channel's handler under the channel's name, where the code playing the engine reaches it.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}
