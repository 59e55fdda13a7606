// Stand-in for the downloader library: downloads over HTTP into dirPath/fileName.
package com.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

object PRDownloader {
    internal var config = PRDownloaderConfig.newBuilder().build()
    internal val nextId = AtomicInteger()

    fun initialize(context: Context, config: PRDownloaderConfig) {
        // The context is unused here; the library uses it for its download database.
        this.config = config
    }

    fun download(url: String, dirPath: String, fileName: String) = DownloadRequestBuilder(url, dirPath, fileName)
}

class DownloadRequestBuilder internal constructor(private val url: String, private val dirPath: String, private val fileName: String) {
    fun build() = DownloadRequest(url, dirPath, fileName)
}

/** Listeners run on the main thread. Nothing pauses or cancels a download, so those listeners never run. */
class DownloadRequest internal constructor(private val url: String, private val dirPath: String, private val fileName: String) {
    private var startOrResumeListener: OnStartOrResumeListener? = null

    fun setOnStartOrResumeListener(listener: OnStartOrResumeListener) = apply { startOrResumeListener = listener }

    @Suppress("UNUSED_PARAMETER")
    fun setOnPauseListener(listener: OnPauseListener) = this

    @Suppress("UNUSED_PARAMETER")
    fun setOnCancelListener(listener: OnCancelListener) = this

    /** Downloads on a background thread into a temporary file that becomes dirPath/fileName only when complete. */
    fun start(listener: OnDownloadListener): Int {
        // A new id on every call, unlike the library, which derives the id from url, dirPath and
        // fileName.
        val id = PRDownloader.nextId.incrementAndGet()
        val config = PRDownloader.config
        val main = Handler(Looper.getMainLooper())
        main.post { startOrResumeListener?.onStartOrResume() }
        thread(isDaemon = true, name = "download-$id") {
            val part = File(dirPath, ".$fileName.$id.part")
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = config.connectTimeout
                connection.readTimeout = config.readTimeout
                config.userAgent?.let { connection.setRequestProperty("User-Agent", it) }
                try {
                    val code = connection.responseCode
                    if (code !in 200..299) {
                        val error = Error(true, false, "HTTP $code ${connection.responseMessage ?: ""}".trim())
                        main.post { listener.onError(error) }
                        return@thread
                    }
                    File(dirPath).mkdirs()
                    connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                } finally {
                    connection.disconnect()
                }
                Files.move(part.toPath(), File(dirPath, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING)
                main.post { listener.onDownloadComplete() }
            } catch (e: Exception) {
                part.delete()
                val error = Error(false, e is IOException, e.toString())
                main.post { listener.onError(error) }
            }
        }
        return id
    }
}
