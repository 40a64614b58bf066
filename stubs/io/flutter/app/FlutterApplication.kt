// Stand-in for the Flutter engine (not served): called members only.
package io.flutter.app

import android.app.Application

/**
 * This body is empty; Flutter's FlutterApplication starts loading the engine in onCreate.
 */
open class FlutterApplication : Application()
