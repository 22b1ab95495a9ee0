/*
 * Drives the clipboard plugin on the veldara channel against Robolectric's clipboard and content
 * resolver. Each test builds a fresh plugin on one binding. A write replies null, and a read
 * replies a map from format name to bytes. Bad arguments, an empty clipboard, an unknown method
 * and detaching each give their own expected reply.
 */
package veldara

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import channel.call
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClipboardPlusPluginTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private val messenger = BinaryMessenger()
    private val binding = FlutterPluginBinding(context, messenger)
    private val plugin = ClipboardPlusPlugin().apply { onAttachedToEngine(binding) }
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 13, 10, 26, 10)

    /**
     * The reply is cast straight to a map, so a read that errors fails here with a cast exception
     * rather than an assertion.
     */
    private fun read(vararg formats: String) =
        messenger.call("veldara", "read", formats.toList()).value as Map<*, *>

    @Test
    fun writeThenReadRoundTripsTextAndMimeFormat() {
        val reply = messenger.call("veldara", "write", mapOf("text" to "hi".toByteArray(), "image/png" to png))
        assertTrue(reply.errorCode == null && reply.value == null)

        // The keys are "text" and "image/png" even though only text/plain and text/html are
        // listed, so the list does not limit the keys to those types.
        val map = read("text/plain", "text/html")
        assertEquals(setOf("text", "image/png"), map.keys)
        assertEquals("hi", String(map["text"] as ByteArray))
        assertArrayEquals(png, map["image/png"] as ByteArray)
    }

    @Test
    fun readTakesContentUrisWhoseHeaderMatches() {
        // The same bytes back both URIs, so the item named .png fails the header check and only
        // image/webp is returned.
        val webp = "RIFF\u0000\u0000\u0000\u0000WEBPVP8 ".toByteArray()
        val webpUri = Uri.parse("content://test/a.webp")
        val notPngUri = Uri.parse("content://test/b.png")
        val resolver = shadowOf(context.contentResolver)
        resolver.registerInputStreamSupplier(webpUri) { ByteArrayInputStream(webp) }
        resolver.registerInputStreamSupplier(notPngUri) { ByteArrayInputStream(webp) }
        // The clip's description lists both MIME types, so only the content of each item decides
        // which one is kept.
        val clip = ClipData("files", arrayOf("image/webp", "image/png"), ClipData.Item(webpUri))
        clip.addItem(ClipData.Item(notPngUri))
        clipboard.setPrimaryClip(clip)

        val map = read("image/webp", "image/png")
        assertEquals(setOf("image/webp"), map.keys)
        assertArrayEquals(webp, map["image/webp"] as ByteArray)
    }

    @Test
    fun htmlWithoutExtraFormatReachesClipboard() {
        messenger.call("veldara", "write", mapOf("html" to "<b>hi</b>".toByteArray()))

        val clip = clipboard.primaryClip!!
        assertTrue(clip.description.hasMimeType("text/html"))
        assertEquals("<b>hi</b>", clip.getItemAt(0).htmlText)
    }

    @Test
    fun badArgumentsEmptyClipboardAndUnknownMethod() {
        // An empty clipboard gives an empty map rather than an error. A read whose argument is not
        // a list, or a write whose argument is not a map, gives INVALID_ARGUMENTS.
        assertEquals(emptyMap<String, ByteArray>(), read("text/plain"))
        assertEquals("INVALID_ARGUMENTS", messenger.call("veldara", "read", "text/plain").errorCode)
        assertEquals("INVALID_ARGUMENTS", messenger.call("veldara", "write", listOf("text")).errorCode)
        assertTrue(messenger.call("veldara", "paste", null).notImplemented)
    }

    @Test
    fun detachRemovesHandlerAndCacheFiles() {
        val cached = File(context.cacheDir, "veldara/clip_1.png").apply { writeBytes(png) }

        plugin.onDetachedFromEngine(binding)

        assertFalse(cached.exists())
        // After detaching, the messenger has no handler for the channel, so it replies
        // notImplemented itself.
        assertTrue(messenger.call("veldara", "write", mapOf("text" to "hi".toByteArray())).notImplemented)
    }
}
