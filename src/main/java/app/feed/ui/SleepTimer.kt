/*
 * Counts down on the activity's timerDialog: each tick writes the remaining time as minutes and
 * seconds into the dialog's countdown_time view. When time runs out, it stops playback if the
 * media player is ready and closes all of the app's activities with finishAffinity().
 */
package app.feed.ui

import android.os.CountDownTimer
import android.util.Log
import android.widget.TextView
import com.afollestad.materialdialogs.customview.getCustomView
import com.kids.free.audiobook.audiostrashilkislushat.R

class SleepTimer(val activity: MainActivity, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        activity.apply {
            // Every tick throws if timerDialog has no custom view, so the dialog has to be set up
            // with one before the timer starts.
            val customView = timerDialog.getCustomView()
                ?: throw IllegalStateException("You have not setup this dialog as a customView dialog.")

            timerView = customView.findViewById<TextView>(R.id.countdown_time)
            // Integer division drops the milliseconds, so 125999 ms still shows 125 seconds.
            val seconds_total = millisUntilFinished / 1000
            val minutes = seconds_total / 60
            // For example, 125000 ms left gives 125 s, which is 2 minutes and 5 seconds, shown as
            // padTwoDigits(2):padTwoDigits(5).
            val seconds = seconds_total - 60 * minutes
            timerView.text = "${padTwoDigits(minutes)}:${padTwoDigits(seconds)}"
        }
    }

    override fun onFinish() {
        activity.apply {
            // Stop playback in the player service
            if (playerService.isMediaPlayerReady) {
                // Playback is stopped only when the player is ready, and the app is closed either
                // way.
                playerService.stopPlayback()
            }
            Log.d(TAG, "finishAffinity")
            // Close the app
            finishAffinity()
        }
    }
}
