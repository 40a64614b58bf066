/*
 * Serves the "native_handler" method calls. Clearing temporary files and resolving a content URI
 * are handed as tasks to FileModel's executor. The MP3 picker instead opens a system document
 * chooser and parks its result in pendingResult. When handleActivityResult later receives the
 * chooser's answer, the chosen URIs are copied into the app's external "audio" directory on this
 * class's own pool, and the reply is posted back to the main thread. pendingResult is the only
 * state shared between the call and that callback, so at most one picker session runs at a time.
 * setActivity must have supplied an activity before the picker can start.
 */
package com.melleria.plugin.native_handler

import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.melleria.plugin.native_handler.utils.FileUtil

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executors

import k4.ClearTempFilesTask
import k4.FileModel
import k4.ResolveUriTask
import k4.ResultWrapper

/**
 * Holds the application context for the file work, and an optional activity that is needed only to
 * launch the picker.
 */
class NativeHandlerMethodHandler(val context: Context) : MethodChannel.MethodCallHandler {
    // Activity引用
    private var activity: Activity? = null

    // 请求码，用于多文件选择
    val REQUEST_CODE_MULTI_FILE_PICKER = 2023

    /**
     * FileModel.executor below is reached through the class itself, so it is a different pool from
     * this handler's executor field.
     */
    private val model: FileModel = FileModel(context)

    // 存储待处理的结果，用于异步回调
    private var pendingResult: ResultWrapper? = null

    // 创建一个线程池用于异步处理
    private val executor = Executors.newCachedThreadPool()

    // 创建主线程的Handler
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Unknown method names fall to notImplemented. Each known branch wraps result in a
     * ResultWrapper before replying through it.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "clearTemporaryFiles" -> {
                val wrapper: ResultWrapper = ResultWrapper(result)
                try {
                    // Only the submit itself is guarded here. Failures inside the task happen on
                    // another thread, so they reach Dart only if the task reports them through
                    // wrapper.
                    FileModel.executor.submit(ClearTempFilesTask(model.context, wrapper))
                } catch (e: Exception) {
                    wrapper.error("IO_EXCEPTION", e.message, null)
                }
            }

            "fromUri" -> {
                // A missing or null argument leaves uri null, which ends in URI_NOT_SUPPORTED.
                val uriString = call.argument<String?>("uriString")
                val wrapper: ResultWrapper = ResultWrapper(result)
                try {
                    var uri: Uri? = null
                    if (uriString != null) {
                        try {
                            // A parse exception is swallowed, so it gives the same
                            // URI_NOT_SUPPORTED reply as a null argument.
                            uri = Uri.parse(uriString)
                        } catch (e: Exception) {
                        }
                    }
                    if (uri == null) {
                        wrapper.error("URI_NOT_SUPPORTED", "Uri not supported", null)
                        return
                    }
                    // Only content URIs are resolved. For example, a "file" URI for a path on
                    // storage has the scheme "file" and gets URI_NOT_SUPPORTED.
                    if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                        // The display name is looked up on the calling thread before the task is
                        // queued. An exception from this lookup is reported as IO_EXCEPTION.
                        val displayName: String = model.getDisplayName(uri)
                        val resolveUriTask = ResolveUriTask(
                            model.context, wrapper, uri, displayName
                        )
                        FileModel.executor.submit(resolveUriTask)
                    } else {
                        wrapper.error("URI_NOT_SUPPORTED", "Uri not supported", null)
                    }
                } catch (e: Exception) {
                    wrapper.error("IO_EXCEPTION", e.message, null)
                }
            }

            "multiMp3FilePicker" -> {
                openMultiMp3Files(ResultWrapper(result))
            }

            else -> result.notImplemented()
        }
    }

    // 打开多个MP3文件选择器
    private fun openMultiMp3Files(result: ResultWrapper) {
        // Fails at once without touching pendingResult, as does a call while another is pending.
        if (activity == null) {
            result.error("NO_ACTIVITY", "Activity is not available", null)
            return
        }
        if (pendingResult != null) {
            result.error("ALREADY_ACTIVE", "File picker is already active", null)
            return
        }

        // 保存待处理结果
        pendingResult = result


        val mimeTypes =
            arrayOf("audio/mp3", "audio/x-mpeg-audio", "audio/mpeg", "audio/x-mp3")

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            // Limits the chooser to documents that can be opened as streams, which
            // copyUriToAudioDir relies on.
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            // With multiple selection allowed, the picked URIs come back in clipData, which
            // handleActivityResult checks first.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        // The answer arrives later through handleActivityResult with this request code.
        // pendingResult stays set until then.
        activity?.startActivityForResult(intent, REQUEST_CODE_MULTI_FILE_PICKER)

    }

    // 将URI内容复制到外部audio目录，返回文件路径
    private fun copyUriToAudioDir(context: Context, fileUri: Uri): String? {
        try {
            // When the external directory is unavailable, this falls back to an empty path rather
            // than failing here.
            val dirPath: String = context.getExternalFilesDir("audio")?.absolutePath ?: ""
            val fileName = FileUtil.getFileNameFromUri(context.applicationContext, fileUri)
            // openInputStream can throw for a missing document. That exception is caught below and
            // turned into null.
            val fileInputStream = context.contentResolver.openInputStream(fileUri)

            // A failed open or name lookup, a null stream and a failed write all give null, which
            // the caller skips.
            if (fileInputStream != null) {
                val copiedFile = FileUtil.write2File(fileInputStream, dirPath, fileName)
                return if (copiedFile != null) {
                    copiedFile.absolutePath
                } else {
                    null
                }
            } else {
                return null
            }
        } catch (e: Exception) {
            return null
        }
    }

    // 在后台线程处理多个文件
    private fun processMultipleFilesInBackground(clipData: ClipData) {
        // Runs on the handler's own cached pool. The list is built only on this worker and handed
        // to the main thread after the loop.
        executor.execute {
            val resultPaths = ArrayList<String>()

            // Files that fail to copy are dropped. For example, if one of three picked files
            // fails, two paths are returned. Only a selection where every file fails is reported
            // as an error.
            for (i in 0 until clipData.itemCount) {
                val fileUri = clipData.getItemAt(i).uri
                val path = copyUriToAudioDir(context, fileUri)
                if (path != null) {
                    resultPaths.add(path)
                }
            }

            // 在主线程返回结果
            mainHandler.post {
                if (resultPaths.isNotEmpty()) {
                    pendingResult?.success(resultPaths)
                } else {
                    pendingResult?.error(
                        "FILE_PROCESSING_ERROR",
                        "Could not process selected files",
                        null
                    )
                }
                // Cleared on the main thread after replying, which lets the next picker call
                // start.
                pendingResult = null
            }
        }
    }

    // 在后台线程处理单个文件
    private fun processSingleFileInBackground(uri: Uri) {
        executor.execute {
            val path = copyUriToAudioDir(context, uri)

            // 在主线程返回结果
            mainHandler.post {
                if (path != null) {
                    // A single pick is still answered as a one-element list, giving the same shape
                    // as the multi-file reply.
                    pendingResult?.success(listOf(path))
                } else {
                    pendingResult?.error(
                        "FILE_PROCESSING_ERROR",
                        "Could not process selected file",
                        null
                    )
                }
                pendingResult = null
            }
        }
    }

    // 处理Activity回调
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with any other request code are ignored, leaving pendingResult untouched.
        if (requestCode == REQUEST_CODE_MULTI_FILE_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                // 处理多文件选择结果
                val clipData = data?.clipData
                // When clipData is absent, the single URI in data is used instead.
                if (clipData != null) {
                    // 用户选择了多个文件
                    processMultipleFilesInBackground(clipData)
                } else {
                    // 用户只选择了一个文件
                    val uri = data?.data
                    if (uri != null) {
                        // 在后台处理单个文件
                        processSingleFileInBackground(uri)
                    } else {
                        pendingResult?.error("NO_FILE_SELECTED", "No file was selected", null)
                        // These paths clear pendingResult at once. The background paths clear it
                        // only after copying, so ALREADY_ACTIVE is returned while files are still
                        // being copied.
                        pendingResult = null
                    }
                }
            } else {
                // Any result code other than RESULT_OK ends as USER_CANCELED, whatever data holds.
                pendingResult?.error("USER_CANCELED", "User canceled the file picker", null)
                pendingResult = null
            }
        }
    }

    // 设置Activity的方法
    fun setActivity(activity: Activity?) {
        // A null activity makes later picker calls fail with NO_ACTIVITY, but it does not clear a
        // pending result.
        this.activity = activity
    }
}
