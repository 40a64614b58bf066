/*
 * File helpers: one asks FileModel for a URI's display name, and the other copies a stream into a
 * new file and always closes the stream.
 */
package com.melleria.plugin.native_handler.utils

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.IOException
import java.io.InputStream

import k4.FileModel

object FileUtil {
    // 获取URI的显示名称
    fun getFileNameFromUri(context: Context, uri: Uri): String = FileModel(context).getDisplayName(uri)

    // 将输入流写入dirPath/fileName，写入失败时返回null
    fun write2File(input: InputStream, dirPath: String, fileName: String): File? =
        try {
            input.use {
                File(dirPath).mkdirs()
                // apply hands back the File itself, so the function returns it once both streams
                // have closed.
                File(dirPath, fileName).apply { outputStream().use { output -> it.copyTo(output) } }
            }
        } catch (e: IOException) {
            null
        }
}
