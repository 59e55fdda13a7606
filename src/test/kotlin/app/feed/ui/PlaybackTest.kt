/*
 * Drives the player end to end under Robolectric. Each test first calls play(), which loads the
 * cached sample feed offline, gives every track a chosen length, taps a row and waits until the
 * service plays. Assertions then read the activity's views, the shadow MediaPlayer's source and
 * position, and the foreground notification. Host.waitUntil and Host.run move the main looper
 * along with real time, so timers and prepare callbacks fire. session() sends media session
 * commands the way the system would, through the session's registered callback binder.
 */
package app.feed.ui

import android.app.Notification
import android.app.NotificationManager
import android.media.session.MediaSession
import android.os.Process
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.kids.free.audiobook.audiostrashilkislushat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import start.Host
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/** Offline with a cached copy of the sample feed, so no interstitial shows; its audio still plays. */
class PlaybackTest : AppTestBase() {
    /**
     * A getter, so each use fetches the service from whichever activity is current.
     */
    val svc get() = activity.getPlayerService()
    fun v(id: Int) = activity.findViewById<View>(id)
    fun text(id: Int) = (v(id) as TextView).text.toString()
    /**
     * The drawable resource id the view's background was inflated from, as the shadow records it,
     * so it can be compared with R.drawable ids.
     */
    fun bg(id: Int) = shadowOf(v(id).background).createdFromResId
    fun note() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(svc.notificationId)
    /**
     * Each link gets an empty stream at 1000 frames per second whose frame length is ms, so
     * Host.addAudio computes ms * 1000 / 1000 = ms; for 125900 that is 2 min 5.9 s.
     */
    fun lengths(ms: Long) = articles.forEach {
        Host.addAudio(it.link!!, AudioInputStream(ByteArrayInputStream(ByteArray(0)), AudioFormat(1000f, 8, 1, true, false), ms))
    }

    /** The list with its two ads (positions 2 and 5), every track [ms] long; taps [title]. */
    fun play(title: String, ms: Long = 125900) {
        offline()
        cacheFeed(File(Host.feedDir, "rss.xml").readText())
        launchAndList()
        Host.waitUntil { activity.adapter.articles.size == 8 }
        // This runs after the list has loaded. A later length for the same link replaces the
        // earlier one, and the player reads it when the source is set.
        lengths(ms)
        row(title).performClick()
        // Playback starts only after an asynchronous prepare, so the click alone is not enough.
        Host.waitUntil { svc.isPlaying() }
    }

    @Test
    fun tappingARowPlaysItWithNotificationAndProgress() {
        play("The Little Fox")
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(v(R.id.task_holder).visibility, v(R.id.player_holder).visibility))
        assertEquals("The Little Fox", text(R.id.track_title))
        assertEquals(DataSource.toDataSource("http://localhost:8089/audio/story-1.wav"), shadowOf(svc.mediaPlayer).dataSource)
        // The service has gone to the foreground with its own notification.
        assertEquals(svc.notificationId, shadowOf(svc).lastForegroundNotificationId)
        assertEquals("The Little Fox", note().extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Previous", "Stop", "Pause", "Next"), note().actions.map { it.title })
        Host.waitUntil { text(R.id.current_time) == "00:03" }
        // 125900 ms is 125 whole seconds, or 2 min 5 s; the extra 0.9 s is dropped, not rounded up
        // to 02:06.
        assertEquals("02:05", text(R.id.total_time))
        // About 3 s of 125 s is 2.4 %, which the bar holds as 2.
        assertEquals(2, (v(R.id.seekingBar_progress) as SeekBar).progress)
        assertEquals(View.INVISIBLE, v(R.id.progress_buffering).visibility)
        // Tapping the row that already plays does not restart it: the position is still past three
        // seconds.
        row("The Little Fox").performClick()
        Host.run(100)
        assertTrue(svc.isPlaying() && svc.mediaPlayer.currentPosition > 3000)
        // With a file named story-2 in the activity's dirPath, the app plays that file instead of
        // the link, as the data source check below shows; its length is read from the real wav.
        val file = File(activity.dirPath, "story-2")
        File(Host.feedDir, "audio/story-2.wav").copyTo(file)
        Host.addAudio(file.path, AudioSystem.getAudioInputStream(file))
        row("Rain on the Roof").performClick()
        Host.waitUntil { svc.isPlaying() }
        assertEquals(DataSource.toDataSource(file.path), shadowOf(svc.mediaPlayer).dataSource)
        assertEquals("Rain on the Roof", note().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun playerButtonsPauseSkipRepeatAndSeek() {
        play("The Little Fox")
        v(R.id.button_play).performClick()
        assertTrue(!svc.isPlaying() && svc.paused)
        assertEquals(R.drawable.media_play, bg(R.id.button_play))
        v(R.id.button_play).performClick()
        assertTrue(svc.isPlaying())
        assertEquals(R.drawable.media_pause, bg(R.id.button_play))
        activity.onBackPressed()
        assertEquals(View.VISIBLE, row("The Little Fox").findViewById<View>(R.id.vumeter).visibility)
        row("The Little Fox").performClick()
        v(R.id.button_forward).performClick()
        Host.waitUntil { svc.isPlaying() }
        assertEquals("Rain on the Roof", text(R.id.track_title))
        v(R.id.button_backward).performClick()
        Host.waitUntil { svc.isPlaying() }
        assertEquals("The Little Fox", svc.title)
        v(R.id.button_repeat).performClick()
        assertTrue(activity.isRepeatOn && svc.mediaPlayer.isLooping)
        assertEquals(R.drawable.media_repeat_on, bg(R.id.button_repeat))
        v(R.id.button_repeat).performClick()
        assertFalse(svc.mediaPlayer.isLooping)
        // 125900 ms at 50 %: whole seconds first, 125 * 0.5 = 62 s, not 62950 ms
        val bar = v(R.id.seekingBar_progress) as SeekBar
        // Setting progress in code does not call onStopTrackingTouch, so the listener is called by
        // hand, as at the end of a drag.
        bar.progress = 50
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        Host.waitUntil { svc.mediaPlayer.currentPosition >= 62000 }
        // The upper bound is below 62950, so the seek went to 62 s and not to half of the exact
        // length; playback since the seek adds a little to the position.
        assertTrue(svc.mediaPlayer.currentPosition < 62900)
    }

    @Test
    fun aSourceThatCannotBeSetLeavesThePlayerForTheNextTrack() {
        play("The Little Fox")
        // as on a device: prepareAsync on an idle player throws
        shadowOf(svc.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        // Setting the second article's link as the source now throws IOException, so the skip to
        // it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(articles[1].link), IOException("unreachable"))
        v(R.id.button_forward).performClick()
        assertFalse(svc.isPlaying())
        // The failed track still becomes the current one in the notification.
        assertEquals("Rain on the Roof", note().extras.getString(Notification.EXTRA_TITLE))
        v(R.id.button_forward).performClick()
        // A further skip from the failed track plays, so the failure left the player usable.
        Host.waitUntil { svc.isPlaying() && svc.title == "Morning Song" }
    }

    /**
     * The host has no system media session service: the controller's transport controls end in
     * a stand-in binder. This delivers a command to the session as that service does, through
     * the callback binder the session registered.
     */
    fun session(command: String) = MediaSession::class.java.getDeclaredField("mCbStub").run {
        // The field is private to the framework class, so reflection has to open it first.
        isAccessible = true
        val stub = get(svc.session.mediaSession)
        // The callback method is found by name and called with this app's package, pid and uid, as
        // if the command came from this process.
        stub.javaClass.getMethod(command, String::class.java, Int::class.java, Int::class.java).invoke(stub, app.packageName, Process.myPid(), Process.myUid())
    }

    @Test
    fun sessionCommandsReachTheActivityAndATapRestartsAStoppedRow() {
        play("The Little Fox")
        session("onNext")
        Host.waitUntil { svc.isPlaying() && text(R.id.track_title) == "Rain on the Roof" }
        session("onPrevious")
        Host.waitUntil { svc.isPlaying() && text(R.id.track_title) == "The Little Fox" }
        session("onPause")
        Host.waitUntil { bg(R.id.button_play) == R.drawable.media_play }
        assertFalse(svc.isPlaying())
        // The third action is the play/pause toggle, which now reads Play.
        assertEquals("Play", note().actions[2].title)
        session("onPlay")
        Host.waitUntil { bg(R.id.button_play) == R.drawable.media_pause }
        assertTrue(svc.isPlaying())
        Host.waitUntil { text(R.id.current_time) == "00:02" }
        session("onStop")
        Host.waitUntil { bg(R.id.button_play) == R.drawable.media_play }
        assertTrue(shadowOf(svc).isForegroundStopped)
        // not ready: both times and the seek bar read zero
        Host.run(1100)
        assertEquals(listOf("00:00", "00:00", 0), listOf(text(R.id.current_time), text(R.id.total_time), (v(R.id.seekingBar_progress) as SeekBar).progress))
        // A tap on the stopped row starts it again.
        row("The Little Fox").performClick()
        Host.waitUntil { svc.isPlaying() }
    }

    @Test
    fun skipsAndFinishedTracksPassAdsAndLockedRowsAndStopAtBothEnds() {
        play("The Brave Hedgehog")
        // This returns the title right after the click, with no wait, so the service must switch
        // titles as part of the click.
        val back = { v(R.id.button_backward).performClick(); svc.title }
        // The backward skips pass the ad and locked rows; the fourth, made on the first track,
        // leaves the title unchanged.
        assertEquals(listOf("Morning Song", "Rain on the Roof", "The Little Fox", "The Little Fox"), List(4) { back() })
        // The backward button hides on the first track.
        assertEquals(View.INVISIBLE, v(R.id.button_backward).visibility)
        // one-second tracks: each finished track moves on, up to the list's end
        lengths(1000)
        // From the first track; each following track is now one second long and ends on its own.
        v(R.id.button_forward).performClick()
        val seen = mutableListOf<String>()
        // Records each new title as it appears and stops once the forward button hides, which
        // marks the last track.
        Host.waitUntil { if (seen.lastOrNull() != svc.title) seen += svc.title; v(R.id.button_forward).visibility == View.INVISIBLE }
        assertEquals(listOf("Rain on the Roof", "Morning Song", "The Brave Hedgehog"), seen)
        assertEquals(View.VISIBLE, v(R.id.button_backward).visibility)
        // Nothing plays once the list's end is reached.
        assertFalse(svc.isPlaying())
    }
}
