/*
 * Robolectric tests of downloads, favourites and the text page, driven through the list rows and
 * the player screen. A download shows progress, then a tick, and leaves a file equal to the served
 * one. A failure restores the button and shows a toast. Favourites persist across a restart, and
 * the text page swaps with the cover as the track changes.
 */
package app.feed.ui

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.navigation.NavigationView
import com.kids.free.audiobook.audiostrashilkislushat.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import start.Host
import java.io.File
import javax.sound.sampled.AudioSystem

class DownloadsTest : AppTestBase() {
    fun v(id: Int): View = activity.findViewById(id)
    fun shown(id: Int) = v(id).visibility == View.VISIBLE
    /**
     * Robolectric records which drawable resource a drawable was created from, so the icon a
     * button shows can be compared by its id.
     */
    fun button(id: Int) = shadowOf(v(id).background).createdFromResId
    fun rowIcon(title: String, id: Int) = shadowOf(row(title).findViewById<ImageView>(id).drawable).createdFromResId

    /** Taps; an interstitial that the tap opened is closed at once. */
    fun tap(view: View) {
        view.performClick()
        // Only dialogs of exactly class Dialog are dismissed. Subclasses such as MaterialDialog
        // stay open, so a confirmation the tap opened can still be answered.
        ShadowDialog.getShownDialogs().filter { it.javaClass == Dialog::class.java && it.isShowing }.forEach { it.dismiss() }
        Host.run(100)
    }

    /** Taps a download button, runs the main looper's tasks until the progress shows (the download can't end before). */
    fun startsWithProgress(button: View, progress: View): Boolean {
        button.performClick()
        var n = 0
        // Runs main looper tasks one at a time, at most 50, instead of idling. This catches the
        // progress state before later tasks hide it.
        while (progress.visibility != View.VISIBLE && n++ < 50) shadowOf(Looper.getMainLooper()).runOneTask()
        return progress.visibility == View.VISIBLE
    }

    /** Titles listed after a tap on a drawer item, once the options menu's search view is there. */
    fun drawer(id: Int): List<String?> {
        Host.waitUntil { (v(R.id.toolbar) as Toolbar).menu.findItem(R.id.search)?.actionView is SearchView }
        activity.onNavigationItemSelected((v(R.id.nav_view) as NavigationView).menu.findItem(id))
        return articles.map { it.title }
    }

    @Test
    fun thePlayerDownloadsWithProgressPlaysTheFileAndDeletesItAfterAsking() {
        launchAndList()
        tap(row("The Little Fox"))
        // fileNameFor leaves the guid story-1 unchanged, so the audio is saved as "story-1".
        val file = File(activity.dirPath, "story-1")
        assertEquals(R.drawable.media_download_alpha, button(R.id.button_download))
        assertTrue(startsWithProgress(v(R.id.button_download), v(R.id.button_progressbar)))
        Host.waitUntil { shown(R.id.button_download) }
        assertFalse(shown(R.id.button_progressbar))
        assertEquals(R.drawable.media_tick, button(R.id.button_download))
        assertArrayEquals(File(Host.feedDir, "audio/story-1.wav").readBytes(), file.readBytes())

        Host.addAudio(file.path, AudioSystem.getAudioInputStream(file))
        // Forward then backward comes back to the same article, which is loaded again now that its
        // file exists, so the player's data source is the local path.
        tap(v(R.id.button_forward))
        tap(v(R.id.button_backward))
        assertEquals(DataSource.toDataSource(file.path), shadowOf(activity.playerService.mediaPlayer).dataSource)
        Host.waitUntil { activity.playerService.isPlaying() }

        // Tapping the tick asks before deleting. The negative button keeps the file; the positive
        // one removes it and brings back the download icon.
        tap(v(R.id.button_download))
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        assertTrue(file.exists())
        tap(v(R.id.button_download))
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertFalse(file.exists())
        assertEquals(R.drawable.media_download_alpha, button(R.id.button_download))
        activity.onBackPressed()
        // Back on the list, the row shows the plain download icon instead of the tick.
        assertEquals(R.drawable.media_download, rowIcon("The Little Fox", R.id.image_download))
    }

    @Test
    fun aRowDownloadShowsProgressThenTheTickAndIsListedUnderDownloads() {
        launchAndList()
        Host.waitUntil { list.adapter!!.itemCount == 8 } // ads are in: only the download rebinds rows
        val r = row("Rain on the Roof")
        assertTrue(startsWithProgress(r.findViewById(R.id.image_download), r.findViewById(R.id.progress_bar_download)))
        // While the progress shows, the download icon is hidden but keeps its space, since it is
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, r.findViewById<View>(R.id.image_download).visibility)
        Host.waitUntil { rowIcon("Rain on the Roof", R.id.image_download) == R.drawable.media_tick }
        assertEquals(View.INVISIBLE, r.findViewById<View>(R.id.progress_bar_download).visibility)
        assertArrayEquals(File(Host.feedDir, "audio/story-2.wav").readBytes(), File(activity.dirPath, "story-2").readBytes())
        // Only the downloaded article is listed under the nav_app4 drawer entry.
        assertEquals(listOf("Rain on the Roof"), drawer(R.id.nav_app4))
    }

    @Test
    fun aFailedDownloadBringsItsButtonBackAndSaysSo() {
        offline()
        val lost = "http://localhost:8089/audio/lost.wav"
        // The item's link is replaced by lost.wav, whose download this test expects to fail.
        cacheFeed(feed(item("lost", "Poems").replace(Regex("<link>.*</link>"), "<link>$lost</link>")))
        launchAndList()
        val r = row("lost")
        assertTrue(startsWithProgress(r.findViewById(R.id.image_download), r.findViewById(R.id.progress_bar_download)))
        Host.waitUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(R.id.image_download, R.id.progress_bar_download).map { r.findViewById<View>(it).visibility })
        // Registering media info for the URL lets the shadow MediaPlayer open it. The tap can then
        // bring up the player, whose own download button fails too.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(lost), ShadowMediaPlayer.MediaInfo(60000, 0))
        tap(r)
        assertTrue(startsWithProgress(v(R.id.button_download), v(R.id.button_progressbar)))
        Host.waitUntil { ShadowToast.shownToastCount() == 2 }
        assertTrue(shown(R.id.button_download) && !shown(R.id.button_progressbar))
        // A failed download leaves no file behind.
        assertFalse(File(activity.dirPath, "lost").exists())
    }

    @Test
    fun favouritesFromThePlayerAndRowsAreStoredListedAndKeptAfterARestart() {
        // The ActivityController is kept so the first activity can be destroyed before the
        // restart.
        val first = Host.launch()
        activity = first.get()
        Host.waitUntil { list.adapter != null }
        tap(row("The Little Fox"))
        tap(v(R.id.button_favorite))
        assertEquals(R.drawable.media_favorite_fill, button(R.id.button_favorite))
        // Favourites are stored by guid.
        assertEquals(setOf("story-1"), prefs().getStringSet("FAVORITES_SET", null))
        activity.onBackPressed()
        val heart = { title: String -> row(title).findViewById<View>(R.id.image_favorite).performClick() }
        heart("The Little Fox")
        assertEquals(R.drawable.media_favorite, rowIcon("The Little Fox", R.id.image_favorite))
        // Removing the last favourite stores an empty set, not null.
        assertEquals(setOf<String>(), prefs().getStringSet("FAVORITES_SET", null))
        heart("The Little Fox")
        heart("Rain on the Roof")
        assertEquals(R.drawable.media_favorite_fill, rowIcon("Rain on the Roof", R.id.image_favorite))
        assertEquals(setOf("story-1", "story-2"), prefs().getStringSet("FAVORITES_SET", null))

        // The restart reads FAVORITES_SET back, and the favourites drawer entry lists the titles
        // in feed order.
        first.pause().stop().destroy()
        launchAndList()
        assertEquals(R.drawable.media_favorite_fill, rowIcon("The Little Fox", R.id.image_favorite))
        assertEquals(listOf("The Little Fox", "Rain on the Roof"), drawer(R.id.nav_app2))
    }

    @Test
    fun theTextPageReplacesTheCoverUntilBackOrAnArticleWithoutOne() {
        offline()
        // Two items share guid story-1, which has a text page, while plain has none.
        cacheFeed(feed(item("story-1", "Poems"), item("story-1", "Songs"), item("plain", "Poems")))
        launchAndList()
        tap(list.findViewHolderForAdapterPosition(0)!!.itemView)
        assertTrue(shown(R.id.button_text))
        tap(v(R.id.button_text))
        assertTrue(!shown(R.id.task_image) && shown(R.id.webview_id))
        assertEquals("file:///android_asset/text/story-1.html", shadowOf(v(R.id.webview_id) as WebView).lastLoadedUrl)
        activity.onBackPressed()
        assertTrue(shown(R.id.task_image) && !shown(R.id.webview_id) && shown(R.id.player_holder))

        // With the text open, forward to the second story-1 item keeps the text page. The next
        // forward, to plain, brings back the cover and hides the text button.
        tap(v(R.id.button_text))
        tap(v(R.id.button_forward))
        assertTrue(shown(R.id.webview_id))
        tap(v(R.id.button_forward))
        assertTrue(shown(R.id.task_image) && !shown(R.id.webview_id))
        assertFalse(shown(R.id.button_text))
        activity.onBackPressed()
        // Back from the player, with no text open, closes the player holder.
        assertFalse(shown(R.id.player_holder))
    }
}
