package app.feed.ui

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import com.downloader.Error
import com.downloader.OnDownloadListener
import com.kids.free.audiobook.audiostrashilkislushat.R

/**
 * When the download completes, the progress bar is hidden and the icon restored. All rows are then
 * rebound so the icon can show the downloaded state. When it fails, the icon comes back for another
 * try and a toast says so.
 */
class DownloadCallback(val adapter: ArticleAdapter, val fileName: String, val itemView: View) : OnDownloadListener {
    override fun onDownloadComplete() {
        Log.d(adapter.logTag, "onDownloadComplete fileName = $fileName")
        itemView.findViewById<ProgressBar>(R.id.progress_bar_download).visibility = View.INVISIBLE
        itemView.findViewById<ImageView>(R.id.image_download).visibility = View.VISIBLE

        adapter.notifyDataSetChanged()
    }

    override fun onError(error: Error) {
        itemView.findViewById<ProgressBar>(R.id.progress_bar_download).visibility = View.INVISIBLE
        itemView.findViewById<ImageView>(R.id.image_download).visibility = View.VISIBLE
        Toast.makeText(itemView.context, R.string.download_failed, Toast.LENGTH_SHORT).show()
    }


}
