// Working replacement for an outside library (not served): called members only.
package k4

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FileModel(val context: Context) {
    fun getDisplayName(uri: Uri): String =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw IOException("No display name for $uri")

    companion object {
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        // The folder under the cache where ResolveUriTask puts its temp files.
        internal fun tempDir(context: Context) = File(context.cacheDir, "native_handler")
    }
}
