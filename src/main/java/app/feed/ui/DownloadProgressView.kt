/*
 * Shows the row's download progress bar and hides its download icon when a download starts or
 * resumes; DownloadCallback reverses this when the download completes or fails.
 */
package app.feed.ui

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.downloader.OnStartOrResumeListener
import com.kids.free.audiobook.audiostrashilkislushat.R

class DownloadProgressView(val itemView: View) : OnStartOrResumeListener {
    override fun onStartOrResume() {
        itemView.findViewById<ProgressBar>(R.id.progress_bar_download).visibility = View.VISIBLE
        itemView.findViewById<ImageView>(R.id.image_download).visibility = View.INVISIBLE
    }
}
