/*
 * Launches MainActivity under Robolectric with what a device would provide. It starts the local
 * feed server, registers each feed item's audio length with the shadow media player, creates
 * Picasso's content provider and binds one PlayerService instance before the activity is set up.
 * waitUntil and run keep the main looper's clock moving with real time, and the tests use them for
 * all waiting.
 */
package start

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.feed.ui.MainActivity
import com.kids.free.audiobook.audiostrashilkislushat.R
import com.prof.rssparser.sample.kotlin.PlayerService
import com.squareup.picasso.PicassoProvider
import feedserver.FeedServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Duration
import javax.sound.sampled.AudioSystem

/**
 * The host's part, done here by Robolectric as Android does it on a device: the feed server
 * stand-in runs on this machine, the audio device knows the feed's audio, Picasso's manifest
 * provider is created, the launcher activity runs through its lifecycle and PlayerService is
 * created and bound when the activity binds it.
 */
object Host {
    val feedDir = File(System.getProperty("feed.dir", "stubs/feed"))

    fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // The port comes from the app's own rss_url, so the app's requests reach this server; it
        // must be running before the audio links below are read from it.
        FeedServer.start(feedDir, URL(app.getString(R.string.rss_url)).port)
        // Takes each item's first link, with whitespace trimmed; DOT_MATCHES_ALL lets a match span
        // lines, and the lazy groups stop at the nearest tags.
        Regex("<item>.*?<link>\\s*(.*?)\\s*</link>", RegexOption.DOT_MATCHES_ALL).findAll(File(feedDir, "rss.xml").readText()).forEach {
            addAudio(it.groupValues[1], AudioSystem.getAudioInputStream(URL(it.groupValues[1])))
        }
        Robolectric.setupContentProvider(PicassoProvider::class.java, app.packageName + ".com.squareup.picasso")
        val service = Robolectric.buildService(PlayerService::class.java).create().get()
        // Registered before setup, since the activity binds during its lifecycle and gets this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlayerService::class.java), service.onBind(Intent(app, PlayerService::class.java)))
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launcher.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(launcherClass, launcher).setup()
    }

    /** Tells the audio device the length of the audio at a link or a downloaded file. */
    fun addAudio(source: String, audio: javax.sound.sampled.AudioInputStream) {
        // Frames divided by frames per second; 88200 frames at 44100 per second give 2000 ms.
        val millis = (audio.frameLength * 1000 / audio.format.frameRate).toInt()
        audio.close()
        // A preparation delay of 0 lets prepare finish without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(source)),
                ShadowMediaPlayer.MediaInfo(millis, 0))
    }

    /** Runs the main looper, its clock going on with real time as on a device, until the condition holds. */
    fun waitUntil(timeoutMillis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each step runs the tasks due in the next 20 ms of looper time and then sleeps 20 ms,
            // so both clocks go on together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitUntil { System.currentTimeMillis() >= end }
    }
}
