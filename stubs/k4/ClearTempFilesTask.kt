// Working replacement for an outside library (not served): called members only.
package k4

import android.content.Context

// Deletes the temp folder of ResolveUriTask with all in it.
class ClearTempFilesTask(private val context: Context, private val result: ResultWrapper) : Runnable {
    override fun run() {
        val dir = FileModel.tempDir(context)
        if (dir.deleteRecursively()) {
            result.success(null)
        } else {
            result.error("IO_EXCEPTION", "Could not delete $dir", null)
        }
    }
}
