/*
 * Reacts to a tap on one of a row's action icons. A download goes through PRDownloader into the
 * adapter's download folder, with DownloadProgressView and DownloadCallback bound to the row's
 * view. A favourite tap changes the activity's favoriteKeys, writes them to the preferences and
 * rebinds the list.
 */
package app.feed.ui

import android.view.View
import app.feed.ui.ArticleAdapter.ArticleViewHolder
import com.downloader.PRDownloader
import com.prof.rssparser.Article

/**
 * Handles a row's action icons. Type 0 downloads the article's audio under its guid's file name;
 * type 1 adds the article to the favorites or removes it.
 */
class ActionClickListener(val type: Int, val holder: ArticleViewHolder, val article: Article) : View.OnClickListener {

    override fun onClick(v: View) {
        val adapter = holder.adapter
        val activity = adapter.activity
        if (type == 0) {
            // The saved name goes through FileUtils.fileNameFor, the same mapping isDownloaded
            // checks, so the row can find the file later.
            PRDownloader.download(article.link!!, adapter.downloadDir, FileUtils.fileNameFor(article.guid!!))
                    .build()
                    .setOnStartOrResumeListener(DownloadProgressView(holder.itemView))
                    .start(DownloadCallback(adapter, article.guid!!, holder.itemView))
        } else {
            // remove returns false only when the guid was absent, so one tap adds it and the next
            // tap removes it.
            if (!activity.favoriteKeys.remove(article.guid!!)) {
                activity.favoriteKeys.add(article.guid!!)
            }
            activity.prefs.edit().putStringSet("FAVORITES_SET", activity.favoriteKeys).apply()
            // Rebinds every row so that the heart icons match the new set.
            adapter.notifyDataSetChanged()
        }
    }
}
