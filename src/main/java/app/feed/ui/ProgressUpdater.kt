package app.feed.ui

import android.widget.SeekBar
import android.widget.TextView
import com.kids.free.audiobook.audiostrashilkislushat.R

/**
 * Runs on activity.handler and always posts activity.progressUpdateTask again at the end, so the updates
 * continue even while the service is unbound.
 */
class ProgressUpdater(val activity: MainActivity) : Runnable {

    override fun run() {
        if (activity.isServiceBound) {
            val mediaPlayerDurationInt = if (activity.playerService.isMediaPlayerReady) {
                activity.playerService.mediaPlayer.duration
            } else 0

            val currentPositionInt = if (activity.playerService.isMediaPlayerReady) {
                activity.playerService.mediaPlayer.currentPosition
            } else -1

            val totalTime = activity.findViewById<TextView>(R.id.total_time)
            totalTime.text = FileUtils.formatDuration(mediaPlayerDurationInt.toLong())
            val currentTime = activity.findViewById<TextView>(R.id.current_time)
            currentTime.text = FileUtils.formatDuration(currentPositionInt.toLong())

            // Set the progress for the SeekBar
            val currentSeconds = currentPositionInt/1000
            val totalSeconds = mediaPlayerDurationInt/1000
            // Uses whole seconds, so 90500 of 300000 ms gives 90/300 = 30. When the player isn't
            // ready both values are 0, and 0.0/0 is NaN, which toInt() turns into 0.
            val progress: Int = ((currentSeconds.toDouble() / totalSeconds)*100).toInt()
            val seekingBarProgress = activity.findViewById<SeekBar>(R.id.seekingBar_progress)
            seekingBarProgress.progress = progress

            activity.updateBufferingState()
        }

        // Repeat the process every 1 second
        activity.handler.postDelayed(activity.progressUpdateTask!!, 1000)
    }
}
