// Stand-in for the feed server behind rss_url: serves the files of a folder over HTTP on localhost.
package feedserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.concurrent.thread

object FeedServer {
    private var server: HttpServer? = null

    /** Does nothing when the server is already running. */
    @Synchronized
    fun start(dir: File, port: Int) {
        if (server != null) return
        val created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        created.createContext("/") { exchange -> serve(dir, exchange) }
        created.executor = Executors.newCachedThreadPool { task -> Thread(task, "feed-server").apply { isDaemon = true } }
        // the dispatcher thread takes its daemon flag from the thread that starts it
        thread(isDaemon = true) { created.start() }.join()
        server = created
    }

    private fun serve(dir: File, exchange: HttpExchange) {
        try {
            val root = dir.canonicalFile
            val file = File(root, exchange.requestURI.path).canonicalFile
            if (!file.isFile || !file.path.startsWith(root.path + File.separator)) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            var body = file.readBytes()
            if (file.extension == "xml") {
                // two days ago, so the newest item is always within the last week
                val recent = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
                    .format(Date(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L))
                body = String(body, Charsets.UTF_8).replace("\${RECENT_DATE}", recent).toByteArray(Charsets.UTF_8)
            }
            val type = when (file.extension) {
                "xml" -> "application/xml; charset=utf-8"
                "png" -> "image/png"
                "wav" -> "audio/wav"
                "html" -> "text/html; charset=utf-8"
                else -> "application/octet-stream"
            }
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        } finally {
            exchange.close()
        }
    }
}
