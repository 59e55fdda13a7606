/*
 * Maps feed and article names onto files in the app's private downloads folder. fileNameFor is the
 * single mapping, so the code that writes a file and isDownloaded agree on its name.
 */
package app.feed.ui

import android.content.Context
import java.io.File

/**
 * Names and places of the downloaded files: the feed and each article's audio, saved under the
 * article's guid.
 */
object FileUtils {

    fun getDownloadDir(context: Context): String {
        val dir = File(context.filesDir, "downloads")
        // mkdirs returns false when the folder already exists or can't be made; the result is
        // ignored, so the path is returned either way.
        dir.mkdirs()
        return dir.absolutePath
    }

    /**
     * A guid may be a URL, so each character that a file name can't hold becomes '_'. A plain
     * name such as "en_rss" stays as it is.
     */
    fun fileNameFor(name: String): String {
        return name.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }

    fun isDownloaded(dirPath: String, name: String): Boolean {
        return File(dirPath, fileNameFor(name)).exists()
    }

    /**
     * Milliseconds as mm:ss. Example: 125500 gives "02:05".
     */
    fun formatDuration(ms: Long): String {
        val seconds = ms / 1000
        // Seconds are truncated and minutes never roll over into hours: 59999 gives "00:59" and
        // 6000000 gives "100:00".
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }
}
