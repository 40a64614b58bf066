// Working replacement for an outside library (not served): called members only.
package k4

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

// Copies the URI's content into a temp file named by its display name and answers its path.
class ResolveUriTask(
    private val context: Context,
    private val result: ResultWrapper,
    private val uri: Uri,
    private val displayName: String
) : Runnable {
    override fun run() {
        try {
            val file = File(FileModel.tempDir(context).apply { mkdirs() }, displayName)
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
            input.use { file.outputStream().use { output -> it.copyTo(output) } }
            result.success(file.absolutePath)
        } catch (e: Exception) {
            result.error("IO_EXCEPTION", e.message, null)
        }
    }
}
