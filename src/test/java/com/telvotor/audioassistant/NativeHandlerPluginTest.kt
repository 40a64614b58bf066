/*
 * Robolectric tests of NativeHandlerPlugin's channel methods, each run on a fresh PluginHost and
 * temporary folder. Source MP3s are written into the folder, published as content URIs by
 * host.serve, and sent through fromUri, pick or send; each Reply is judged by its value or error
 * code. Picker tests attach an activity first, because the picker is started from it and answered
 * through the binding's listeners. fromUri copies are expected under the cache, and picked copies
 * under the app's external audio folder.
 */
package com.telvotor.audioassistant

import android.app.Activity
import android.content.Intent
import android.net.Uri

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

import java.io.File

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeHandlerPluginTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val host = PluginHost()

    /**
     * Bytes run 0, 1, 2 and so on, with toByte wrapping past 127, so a copy can be compared byte
     * for byte; size 3000 gives 3000 bytes.
     */
    private fun mp3(name: String, size: Int = 10) = folder.newFile(name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    private fun PluginHost.Reply.paths() = (value as List<*>).map { File(it as String) }

    @Test
    fun appStartMakesMyAppFromTheManifest() {
        assertTrue(host.app is MyApp)
    }

    @Test
    fun fromUriCopiesTheContentUnderItsDisplayName() {
        val source = mp3("song.mp3", 3000)
        val copy = File(host.fromUri(host.serve(source)).value as String)
        // The copy is expected under the provider's display name, inside the native_handler folder
        // of the cache.
        assertEquals(File(host.app.cacheDir, "native_handler/song.mp3"), copy)
        assertArrayEquals(source.readBytes(), copy.readBytes())
    }

    @Test
    fun fromUriRefusesWhatItCannotCopy() {
        assertEquals("URI_NOT_SUPPORTED", host.fromUri(null).code)
        assertEquals("URI_NOT_SUPPORTED", host.fromUri("file:///sdcard/a.mp3").code)
        // The provider gives no display name for a document that it does not hold.
        assertEquals("IO_EXCEPTION", host.fromUri("content://host.documents/7").code)
    }

    @Test
    fun clearTemporaryFilesDeletesTheCopies() {
        val copy = File(host.fromUri(host.serve(mp3("a.mp3"))).value as String)
        val reply = host.await(host.send("clearTemporaryFiles"))
        // Pairing both fields lets one assert check for a success: code is null only when success
        // was called.
        assertEquals(true to null, reply.done to reply.code)
        assertFalse(copy.exists())
    }

    @Test
    fun pickerNeedsAnActivityAndFollowsItThroughConfigChanges() {
        assertEquals("NO_ACTIVITY", host.await(host.send("multiMp3FilePicker")).code)
        host.attachActivity()
        host.plugin.onDetachedFromActivityForConfigChanges()
        assertEquals("NO_ACTIVITY", host.await(host.send("multiMp3FilePicker")).code)
        // A new binding stands for the recreated activity. The pick below is answered through this
        // binding's listeners, so it completes only if the plugin registered again on reattach.
        host.binding = ActivityPluginBinding(host.activity)
        host.plugin.onReattachedToActivityForConfigChanges(host.binding)
        assertEquals("NO_FILE_SELECTED", host.pick(Activity.RESULT_OK, null).code)
    }

    @Test
    fun pickerAsksForSeveralMp3Documents() {
        host.attachActivity()
        host.send("multiMp3FilePicker")
        val intent = host.pickerRequest().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
        assertEquals(
            listOf("audio/mp3", "audio/x-mpeg-audio", "audio/mpeg", "audio/x-mp3"),
            intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList()
        )
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    }

    @Test
    fun picksAreCopiedInPickOrder() {
        host.attachActivity()
        // Sorting by name, or by ascending size, would put a first, so only the pick order yields
        // b then a.
        val b = mp3("b.mp3", 2000)
        val a = mp3("a.mp3", 1000)
        // A document that can't be opened, here a missing one, is skipped.
        val gone = Uri.parse("content://host.documents/9")
        val paths = host.pick(Activity.RESULT_OK, host.picks(host.serve(b), gone, host.serve(a))).paths()
        // Picked copies go to the external audio folder, not the cache folder that fromUri uses.
        val audio = host.app.getExternalFilesDir("audio")
        assertEquals(listOf(File(audio, "b.mp3"), File(audio, "a.mp3")), paths)
        assertArrayEquals(b.readBytes(), paths[0].readBytes())
        assertArrayEquals(a.readBytes(), paths[1].readBytes())
        // A single pick may come in the intent's data alone.
        val single = host.pick(Activity.RESULT_OK, Intent().setData(host.serve(mp3("c.mp3"))))
        assertEquals(listOf(File(audio, "c.mp3")), single.paths())
    }

    @Test
    fun pickerResultsWithoutCopiesAreErrors() {
        host.attachActivity()
        // RESULT_FIRST_USER is not RESULT_CANCELED, yet it is still expected to report
        // USER_CANCELED.
        assertEquals("USER_CANCELED", host.pick(Activity.RESULT_FIRST_USER, Intent()).code)
        assertEquals("NO_FILE_SELECTED", host.pick(Activity.RESULT_OK, null).code)
        // A folder in the way of the copy makes the write fail.
        File(host.app.getExternalFilesDir("audio"), "a.mp3").mkdirs()
        // The only pick fails, so the reply is expected to be an error, not an empty list.
        assertEquals("FILE_PROCESSING_ERROR", host.pick(Activity.RESULT_OK, host.picks(host.serve(mp3("a.mp3")))).code)
    }

    @Test
    fun anotherRequestCodeLeavesThePickerPending() {
        host.attachActivity()
        val reply = host.send("multiMp3FilePicker")
        // A reply that is never answered leaves done false after await has run its full five
        // seconds.
        host.answerPicker(Activity.RESULT_CANCELED, null, requestCode = 1)
        assertFalse(host.await(reply).done)
    }

    @Test
    fun theChannelAnswersUnknownMethodsAndIsRemovedOnDetach() {
        assertEquals("notImplemented", host.await(host.send("play")).code)
        host.plugin.onDetachedFromEngine(host.engine)
        // setMethodCallHandler(null) removes the channel's name from messenger.handlers, so an
        // empty map shows that the plugin cleared its handler.
        assertTrue(host.messenger.handlers.isEmpty())
    }
}
