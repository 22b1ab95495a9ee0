/*
 * Bridges a Flutter method channel to the Android system clipboard, so Dart code can write text,
 * HTML and one extra binary format, and read them back by format. Writing stores the extra format
 * as base64 inside a span in the clip's HTML markup. Reading recovers that payload with a regex,
 * takes plain text by coercion, and reads other formats from the item's content URI after a
 * signature check. The channel, context and clipboard are set in onAttachedToEngine and must exist
 * before any call arrives.
 */
package veldara

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.util.Base64

import androidx.core.content.FileProvider

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.io.InputStream
import java.nio.charset.StandardCharsets

class ClipboardPlusPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var clipboard: ClipboardManager
    /**
     * Lazy, so context is first read on first use; that use must come after onAttachedToEngine
     * assigns context, or the lateinit access throws.
     */
    private val cacheDir: File by lazy { File(context.cacheDir, "veldara") }
    /**
     * The format group accepts letters, digits, dots, '/', '+' and '-', as in MIME types. The data
     * group stops at the first `'>`.
     */
    val spanRegex = "<span format='([a-z0-9A-Z.+/-]+)' data='(.*?)'>".toRegex()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "veldara")
        context = flutterPluginBinding.applicationContext
        clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        channel.setMethodCallHandler(this)
        // Creates the cache directory up front; writeTempFile also checks for it, so the directory
        // is made again if it was removed later.
        if (!cacheDir.exists()) cacheDir.mkdirs()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Deletes only the files directly inside the cache directory. listFiles returns null when
        // the directory is missing, so nothing happens then.
        cacheDir.listFiles()?.forEach { it.delete() }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "write" -> writeClipboard(call, result)
            "read" -> readClipboard(call, result)
            else -> result.notImplemented()
        }
    }

    private fun readClipboard(call: MethodCall, result: Result) {
        // Type erasure means the cast checks only that the arguments form a List; element types
        // are not verified at runtime.
        val formats = call.arguments as? List<String> ?: return result.error("INVALID_ARGUMENTS", "Arguments must be a List<String>.", null)
        val clipData = clipboard.takeIf { it.hasPrimaryClip() }?.primaryClip
        val clipDescription = clipData?.description
        val map = mutableMapOf<String, ByteArray>()
        // No clip or an empty clip returns an empty map rather than an error.
        if (clipData == null || clipData.itemCount == 0) return result.success(map)

        // Every item is tried against every requested format, so a later item overwrites an
        // earlier item's value under the same key.
        for (i in 0 until clipData.itemCount) {
            val item = clipData.getItemAt(i)
            for (format in formats) {
                when (format) {
                    "text/plain" -> {
                        // Plain text is stored under the key "text", not "text/plain", which
                        // matches the key writeClipboard reads.
                        item.coerceToText(context)?.toString()?.toByteArray(StandardCharsets.UTF_8)
                            ?.let { map["text"] = it }
                    }

                    "text/html" -> {
                        if (clipDescription?.hasMimeType("text/html") == true) {
                            try {
                                // Extra formats are embedded in the HTML as base64 spans
                                item.htmlText?.takeIf { it.isNotEmpty() }?.let { htmlContent ->
                                    spanRegex.findAll(htmlContent).forEach { match ->
                                        val (mime, data) = match.destructured
                                        // A malformed base64 payload makes decode throw. The catch
                                        // then skips this item's remaining spans, but spans
                                        // already decoded stay in the map.
                                        map[mime] = Base64.decode(data, Base64.DEFAULT)
                                    }
                                }
                            } catch (_: Exception) {
                            }
                        }
                    }

                    else -> {
                        // The URI is opened twice: once by isValidContent to check it and once
                        // here to read all of its bytes.
                        item.uri?.takeIf { isValidContent(format, it) }?.let { uri ->
                            readUriBytes(uri)?.let { map[format] = it }
                        }
                    }
                }
            }
        }
        return result.success(map)
    }

    private fun isValidContent(format: String, uri: Uri): Boolean {
        return try {
            // A null stream yields false, and so does any exception. Formats with no specific
            // check are accepted once the stream opens.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                when {
                    format == "rtf" -> {
                        // Only the first five bytes are compared. For example, content starting
                        // with {\rtf1 passes.
                        val rtfStart = ByteArray(5).apply { inputStream.read(this) }
                        String(rtfStart, StandardCharsets.UTF_8).startsWith("{\\rtf")
                    }

                    format.startsWith("application/json") -> {
                        // Reads the whole stream to inspect it. After trimming, the content must
                        // begin with { or [ to count as JSON.
                        val jsonContent = inputStream.readBytes()
                        val jsonString = String(jsonContent, StandardCharsets.UTF_8).trim()
                        jsonString.startsWith("{") || jsonString.startsWith("[")
                    }

                    format.startsWith("image/") -> matchesImageSignature(inputStream, format)
                    format.startsWith("application/") -> true
                    else -> true
                }
            } ?: false
        } catch (_: Exception) {
            false
        }
    }

    private fun writeClipboard(call: MethodCall, result: Result) {
        val arguments = call.arguments as? Map<String, ByteArray>
            ?: return result.error("INVALID_ARGUMENTS", "Arguments must be a Map<String, ByteArray>.", null)

        val clipItems = mutableListOf<ClipData.Item>()
        val mimeTypes = mutableListOf<String>()
        val textContent: String? = arguments["text"]?.let { String(it, StandardCharsets.UTF_8) }
        val htmlContent: String? = arguments["html"]?.let { String(it, StandardCharsets.UTF_8) }
        if (htmlContent != null) {
            // With HTML present, one item carries both values. When no text is given, the HTML
            // string also serves as the item's text.
            clipItems.add(ClipData.Item(textContent ?: htmlContent, htmlContent))
            mimeTypes.add("text/html")
            if (textContent != null) mimeTypes.add("text/plain")
        } else {
            if (textContent != null) {
                clipItems.add(ClipData.Item(textContent))
                mimeTypes.add("text/plain")
            }
        }

        // Only the first extra format is embedded, as a base64 span in the HTML text
        var firstAdditionalHtml: String? = null
        // Example: {"text": "hi", "image/png": bytes} skips "text", embeds the PNG and stops.
        // Which extra format counts as first depends on the map's iteration order.
        var firstAdditionalMime: String? = null
        for ((mime, data) in arguments) {
            // If the text is over 50,000 characters, no extra format is embedded at all.
            if ((textContent?.length ?: 0) > 50_000) break
            if (mime in listOf("text", "html")) continue
            // Line breaks are stripped because the regex dot in spanRegex does not match newlines,
            // so a wrapped payload would not be found on read.
            val additionalData = Base64.encodeToString(data, Base64.DEFAULT).replace("\n", "")
            // Newlines become <br> so the visible span text keeps its line breaks when rendered as
            // HTML.
            val spanText = textContent?.replace("\n", "<br>") ?: ""
            val spanContent = "<span format='$mime' data='$additionalData'>$spanText</span>"
            firstAdditionalHtml = spanContent
            firstAdditionalMime = mime
            break
        }

        return try {
            // With an extra format, the clip is HTML whose markup is the span. Otherwise it is
            // made from the text and html items, or is empty plain text if neither was given.
            val clipData = if (firstAdditionalMime != null) {
                ClipData.newHtmlText("sampleapp", textContent, firstAdditionalHtml)
            } else if (clipItems.isNotEmpty()) {
                // clipItems holds at most one item, so first() takes all of the text and HTML
                // content.
                ClipData("sampleapp", mimeTypes.toTypedArray(), clipItems.first())
            } else {
                ClipData.newPlainText("sampleapp", textContent ?: "")
            }
            clipboard.setPrimaryClip(clipData)
            result.success(null)
        } catch (e: Exception) {
            // The exception's text is passed to Dart as the error details.
            result.error("WRITE_ERROR", "Failed to write to clipboard.", e.toString())
        }
    }

    private fun writeTempFile(mime: String, bytes: ByteArray): File {
        if (!cacheDir.exists()) cacheDir.mkdirs()
        val ext = extensionFor(mime)
        // createTempFile adds a unique part between the "clip_" prefix and the extension, so
        // repeated writes do not collide.
        return File.createTempFile("clip_", ext, cacheDir).apply { writeBytes(bytes) }
    }

    private fun extensionFor(mime: String): String {
        // Matching uses the lowercased value, but the fallback branch uses the mime as given. For
        // example, "image/bmp" gives ".bmp" and "rtf" gives ".rtf", while a value with no slash,
        // such as "blob", gives ".dat".
        return when (mime.lowercase()) {
            "image/png" -> ".png"
            "image/jpeg", "image/jpg" -> ".jpg"
            "image/gif" -> ".gif"
            "image/webp" -> ".webp"
            "application/pdf" -> ".pdf"
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ".xlsx"
            "application/vnd.ms-excel" -> ".xls"
            "application/xml" -> ".xml"
            "application/json" -> ".json"
            "text/csv" -> ".csv"
            "rtf" -> ".rtf"
            else -> if (mime.contains("/")) ".${mime.substringAfterLast("/")}" else ".dat"
        }
    }

    private fun createClipItem(mime: String, bytes: ByteArray): ClipData.Item? {
        if (mime.startsWith("application/")) {
            val file = writeTempFile(mime, bytes)
            FileProvider.getUriForFile(context, "${context.packageName}.clipboard.provider", file)
            val spanContent = "<span format='$mime' data='${Base64.encodeToString(bytes, Base64.DEFAULT)}'>plainText</span>"
            return ClipData.Item("plainText", spanContent)
        }
        if (mime == "rtf") {
            // RTF bytes are decoded as UTF-8 and placed on the clipboard as plain text.
            return ClipData.Item(String(bytes, StandardCharsets.UTF_8))
        }
        // Any other mime produces no item.
        return null
    }

    private fun readUriBytes(uri: Uri): ByteArray? {
        return try {
            // Returns null when the provider gives no stream or reading fails, so the caller adds
            // no entry.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (_: Exception) {
            null
        }
    }

    private fun matchesImageSignature(stream: InputStream, mime: String): Boolean {
        return try {
            // Twelve bytes cover the longest check, since WebP looks at offsets 8 to 11.
            val header = ByteArray(12)
            // A single read may fill fewer than 12 bytes; the rest stay zero.
            stream.read(header)
            // Each known image type is compared with fixed leading bytes. WebP needs "RIFF" at the
            // start and "WEBP" at offset 8, skipping the four bytes in between. Unlisted image
            // types pass unchecked.
            when (mime) {
                "image/png" -> header[0] == 0x89.toByte() && header[1] == 0x50.toByte() && header[2] == 0x4E.toByte() && header[3] == 0x47.toByte()
                "image/jpeg", "image/jpg" -> header[0] == 0xFF.toByte() && header[1] == 0xD8.toByte() && header[2] == 0xFF.toByte()
                "image/gif" -> {
                    val gifHeader = header.copyOfRange(0, 6)
                    // Only the first four bytes decide the result, although six are copied.
                    String(gifHeader, StandardCharsets.UTF_8).startsWith("GIF8")
                }

                "image/webp" -> String(header.copyOfRange(0, 4), StandardCharsets.UTF_8) == "RIFF" &&
                        String(header.copyOfRange(8, 12), StandardCharsets.UTF_8) == "WEBP"

                else -> true
            }
        } catch (_: Exception) {
            false
        }
    }
}
