/*
 * Connects the method handler to a Flutter engine and its host activity. The handler is registered
 * on the "native_handler" channel when the engine attaches. The current activity is passed in and
 * out as it attaches, detaches or is recreated, and every activity result is forwarded to the
 * handler. The handler exists only from engine attach to detach, so activity callbacks outside
 * that span reach nothing.
 */
package com.melleria.plugin.native_handler

import android.content.Intent

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class NativeHandlerPlugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {
    private lateinit var channel: MethodChannel
    private var methodHandler: NativeHandlerMethodHandler? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Forwarded whatever the request code is. The handler does its own filtering.
        methodHandler?.handleActivityResult(requestCode, resultCode, data)
        // Only the picker's own results are reported as handled.
        return requestCode == methodHandler?.REQUEST_CODE_MULTI_FILE_PICKER
    }

    // ========== FlutterPlugin ==========

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "native_handler")
        methodHandler = NativeHandlerMethodHandler(flutterPluginBinding.applicationContext)
        channel.setMethodCallHandler(methodHandler)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // With the handler dropped, later activity callbacks do nothing through the null-safe
        // calls.
        methodHandler = null
    }

    // ========== ActivityAware ==========

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        methodHandler?.setActivity(binding.activity)
        // Added again on each reattach, because each binding carries its own activity.
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        methodHandler?.setActivity(null)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        methodHandler?.setActivity(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        methodHandler?.setActivity(binding.activity)
        binding.addActivityResultListener(this)
    }

}
