/*
 * Calls Bootstrap.install with the base context as soon as the superclass has attached it, before
 * the application's onCreate.
 */
package com.telvotor.audioassistant

import android.content.Context

import io.flutter.app.FlutterApplication

import p2.Bootstrap

class MyApp : FlutterApplication() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        Bootstrap.install(base)
    }
}
