// Stand-in for an outside start-up installer (not served): it takes the
// context and does nothing more.
package p2

import android.content.Context

object Bootstrap {
    @JvmStatic
    fun install(context: Context?) {
    }
}
