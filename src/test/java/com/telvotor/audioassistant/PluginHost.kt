/*
 * Robolectric harness that plays the Flutter engine and the system picker around one
 * NativeHandlerPlugin. Building it attaches the plugin to an engine binding over a BinaryMessenger
 * and registers Documents for host.documents. serve publishes files there, send calls the channel
 * handler, and await pumps the main looper, where replies arrive. Picker flows need
 * attachActivity, then send, then answerPicker. Its own run test does the same with real files
 * named in the files system property and prints each reply.
 */
package com.telvotor.audioassistant

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import com.melleria.plugin.native_handler.NativeHandlerPlugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileNotFoundException

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start: plays the Flutter engine's part for the plugin, and the system's document picker.
// mvn -q test -Dtest=PluginHost -Dfiles=/path/a.mp3,/path/b.mp3
@RunWith(RobolectricTestRunner::class)
class PluginHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val engine = FlutterPlugin.FlutterPluginBinding(app, messenger)
    /**
     * send expects the plugin to have put its handler in messenger.handlers under native_handler
     * while attaching here.
     */
    val plugin = NativeHandlerPlugin().apply { onAttachedToEngine(engine) }
    /**
     * Registers Documents for the host.documents authority, so the app's content resolver reaches
     * it for the URIs that serve builds.
     */
    val documents: Documents = Robolectric.setupContentProvider(Documents::class.java, "host.documents")
    /**
     * Both are set by attachActivity; pickerRequest and answerPicker throw
     * UninitializedPropertyAccessException before that.
     */
    lateinit var activity: Activity
    lateinit var binding: ActivityPluginBinding

    // A documents provider that serves the files handed to it, by index, with their names and content.
    class Documents : ContentProvider() {
        val files = ArrayList<File>()

        /**
         * The last segment is an index into files. With two files, /7 gives null, and a segment
         * that is not a number throws NumberFormatException.
         */
        private fun file(uri: Uri) = files.getOrNull(uri.lastPathSegment!!.toInt())

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { file(uri)?.let { addRow(arrayOf(it.name)) } }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri) ?: throw FileNotFoundException("$uri"), ParcelFileDescriptor.MODE_READ_ONLY)

        override fun onCreate() = true
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * done tells an answer from a reply still pending. error stores its message in value and drops
     * the details.
     */
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var code: String? = null

        private fun answer(code: String?, value: Any?) {
            this.code = code
            this.value = value
            done = true
        }

        override fun success(result: Any?) = answer(null, result)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer(errorCode, errorMessage)
        override fun notImplemented() = answer("notImplemented", null)
        override fun toString() = if (code == null) "success: $value" else "$code: $value"
    }

    fun serve(file: File) = documents.files.run {
        add(file)
        // The index is taken after adding, so the first file served is /0 and the third is /2.
        // Serving the same file twice gives two URIs.
        Uri.parse("content://host.documents/${size - 1}")
    }

    fun attachActivity() {
        // setup() takes the activity through create, start and resume, so it can start the picker.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        binding = ActivityPluginBinding(activity)
        plugin.onAttachedToActivity(binding)
    }

    fun send(method: String, vararg arguments: Pair<String, Any?>) =
        Reply().also { messenger.handlers["native_handler"]!!.onMethodCall(MethodCall(method, mapOf(*arguments)), it) }

    // Runs the main looper until the reply comes, or for five seconds.
    fun await(reply: Reply): Reply {
        // 500 rounds of 10 ms bound the wait. Each idle runs the tasks posted to the main looper,
        // and each sleep gives other threads time to post theirs.
        for (i in 1..500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.done) break
            Thread.sleep(10)
        }
        return reply
    }

    fun fromUri(uri: Any?) = await(send("fromUri", "uriString" to uri?.toString()))

    // Opens the picker and answers it.
    fun pick(resultCode: Int, data: Intent?) = send("multiMp3FilePicker").also { answerPicker(resultCode, data) }.let(::await)

    /**
     * Robolectric removes and returns the earliest intent started for a result, or null when none
     * is left.
     */
    fun pickerRequest() = shadowOf(activity).nextStartedActivityForResult

    // Answers the picker through the listeners that the plugin added to the activity binding.
    fun answerPicker(resultCode: Int, data: Intent?, requestCode: Int = pickerRequest().requestCode) =
        binding.listeners.forEach { it.onActivityResult(requestCode, resultCode, data) }

    fun picks(vararg uris: Uri) = Intent().apply {
        // The first URI makes the ClipData and the rest follow in order, so item order is pick
        // order. An empty call throws at uris[0].
        clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }

    @Test
    fun run() {
        // With no property the split yields one empty string, which is filtered out, so the
        // require below fails.
        val files = System.getProperty("files", "").split(",").filter { it.isNotEmpty() }.map(::File)
        require(files.isNotEmpty()) { "Name the files to pick: -Dfiles=a.mp3,b.mp3" }
        files.forEach { require(it.isFile) { "The picker offers no such file: $it" } }
        println("Application: ${app.javaClass.name}")
        attachActivity()
        val uris = files.map { serve(it) }
        (uris + Uri.fromFile(files[0])).forEach { println("fromUri $it -> ${fromUri(it)}") }
        println("multiMp3FilePicker -> ${pick(Activity.RESULT_OK, picks(*uris.toTypedArray()))}")
        println("clearTemporaryFiles -> ${await(send("clearTemporaryFiles"))}")
    }
}
