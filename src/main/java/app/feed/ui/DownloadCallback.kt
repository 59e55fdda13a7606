package app.feed.ui

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.kids.free.audiobook.audiostrashilkislushat.R

/**
 * When the download completes, the progress bar is hidden and the icon restored. All rows are then
 * rebound so the icon can show the downloaded state.
 */
class DownloadCallback(val adapter: ArticleAdapter, val fileName: String, val itemView: View) : OnDownloadListener {
    override fun onDownloadComplete() {
        Log.d(adapter.logTag, "onDownloadComplete fileName = $fileName")
        itemView.findViewById<ProgressBar>(R.id.progress_bar_download).visibility = View.INVISIBLE
        itemView.findViewById<ImageView>(R.id.image_download).visibility = View.VISIBLE

        adapter.notifyDataSetChanged()
    }

    override fun onError(error: Error) {

    }


}
