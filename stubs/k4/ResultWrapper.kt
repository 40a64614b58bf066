// Working replacement for an outside library (not served): called members only.
package k4

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

// Hands each reply to the wrapped result on the main looper, the platform thread of Flutter.
class ResultWrapper(private val result: MethodChannel.Result) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun success(value: Any?) {
        mainHandler.post { result.success(value) }
    }

    fun error(code: String, message: String?, details: Any?) {
        mainHandler.post { result.error(code, message, details) }
    }
}
