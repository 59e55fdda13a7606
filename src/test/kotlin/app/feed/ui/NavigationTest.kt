/*
 * Robolectric tests of the sleep timer, the drawer and search filters, and the intents that drawer
 * and menu items start. They also check the order in which back closes the drawer, the text, the
 * player and finally the process. Time moves forward by idling the main looper rather than by real
 * waiting.
 */
package app.feed.ui

import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.navigation.NavigationView
import com.kids.free.audiobook.audiostrashilkislushat.R
import com.kotlin.trivialdrive.PurchaseActivity
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import start.Host
import java.io.File
import java.io.InputStream
import java.time.Duration
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream

class NavigationTest : AppTestBase() {
    private fun v(id: Int) = activity.findViewById<View>(id)
    private fun str(id: Int) = app.getString(id)
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.toolbar)
    /**
     * Runs the drawer item's action as if it were tapped, without opening the drawer.
     */
    private fun drawer(id: Int) = activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
    /**
     * Advances the main looper's clock by s seconds and runs whatever falls due; for example, 1.5
     * means 1500 ms.
     */
    private fun idle(s: Double) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((s * 1000).toLong()))
    private fun tapTimer(): MaterialDialog {
        v(R.id.button_timer).performClick()
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    /** Picks the entry of timer_dialog_array at index i. */
    private fun pickTimer(i: Int) = tapTimer().getRecyclerView().let {
        Host.waitUntil { it.findViewHolderForAdapterPosition(i) != null }
        it.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    /** Slides the drawer as frames would (Robolectric draws none). */
    private fun slide(d: DrawerLayout) = repeat(50) { idle(0.02); d.computeScroll() }

    private fun launchOffline() {
        offline()
        // With a single cached article, both the row and articles[0] are story-1.
        cacheFeed(feed(item("story-1", "Fairy tales")))
        launchAndList()
    }

    @Test
    fun sleepTimerCancelledEarlyLeavesTheAppElseCountsDownStopsPlaybackAndCloses() {
        launchOffline()
        // an hour-long track
        Host.addAudio(articles[0].link!!, AudioInputStream(InputStream.nullInputStream(), AudioFormat(1000f, 8, 1, true, false), 3600000))
        row("story-1").performClick()
        Host.waitUntil { activity.playerService.isPlaying() }
        pickTimer(1) // 15 minutes
        idle(60.0)
        // After one of its 15 minutes, the timer is cancelled through the dialog's negative
        // button, and the timer button's icon goes back.
        tapTimer().getActionButton(WhichButton.NEGATIVE).performClick()
        assertEquals(R.drawable.media_timer, shadowOf(v(R.id.button_timer).background).createdFromResId)
        // 21 minutes pass in all without the app finishing, so the cancelled 15-minute timer did
        // not fire.
        idle(20 * 60.0)
        assertFalse(activity.isFinishing)
        pickTimer(0) // 5 minutes
        idle(1.5)
        assertEquals("04:59", tapTimer().getCustomView().findViewById<TextView>(R.id.countdown_time).text.toString())
        // At 298.5 s the 5-minute timer has not ended yet; by 301.5 s playback has stopped and the
        // activity is finishing.
        idle(297.0)
        assertTrue(activity.playerService.isPlaying())
        assertFalse(activity.isFinishing)
        idle(3.0)
        assertFalse(activity.playerService.isPlaying())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchAndDrawerFiltersListTheMatchingArticles() {
        prefs().edit().putStringSet("FAVORITES_SET", setOf("story-2", "story-4")).commit()
        File(FileUtils.getDownloadDir(app), "story-1").writeText("audio")
        launchAndList()
        val titles = { articles.map { it.title } }
        val fav = listOf("Rain on the Roof", "The Golden Key")
        // The titles() call in the last pair runs while the list is still whole, before any
        // filter, so nav_app1 must bring back every article.
        for ((id, rows) in listOf(R.id.nav_app2 to fav, R.id.nav_app3 to listOf("The Golden Key", "The Silver Moon"),
                R.id.nav_app4 to listOf("The Little Fox"), R.id.nav_app5 to listOf("The Little Fox", "The Brave Hedgehog"),
                R.id.nav_app6 to listOf("Rain on the Roof"), R.id.nav_app7 to listOf("Morning Song"), R.id.nav_app1 to titles())) {
            drawer(id)
            assertEquals(rows, titles())
        }
        // typed text equals a title or category (any case); the downloads and favourites words are prefixes
        val search = toolbar.menu.findItem(R.id.search).actionView as SearchView
        // For example, "Poem" is not a whole category, so nothing matches, while extra characters
        // after "Downloads" or "Favorites" still select those lists.
        for ((text, rows) in listOf("the little FOX" to listOf("The Little Fox"), "Poem" to listOf(),
                "Downloads!" to listOf("The Little Fox"), "Favorites " to fav)) {
            search.setQuery(text, false)
            // The typed text serves as the failure message, naming the query that went wrong.
            assertEquals(text, rows, titles())
        }
    }

    @Test
    fun drawerAndMenuActionsStartTheirIntents() {
        launchAndList()
        // nextStartedActivity takes the oldest started intent off Robolectric's queue. Each call
        // therefore sees the next intent, and null once the queue is empty.
        val started = { shadowOf(app).nextStartedActivity }
        drawer(R.id.nav_share)
        val c = started()
        val send = c.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text is share_text, then a space and two newlines, then the store link with
        // the package name appended.
        assertEquals(listOf(Intent.ACTION_CHOOSER, str(R.string.share_chooser_text), Intent.ACTION_SEND,
                str(R.string.share_text) + " \n\n" + str(R.string.http_app_link) + app.packageName),
                listOf(c.action, c.getCharSequenceExtra(Intent.EXTRA_TITLE), send.action, send.getStringExtra(Intent.EXTRA_TEXT)))
        for ((id, link) in listOf(R.id.nav_rate to str(R.string.market_rate_link) + app.packageName,
                R.id.nav_all_apps to str(R.string.market_all_apps_link), R.id.nav_privacy to str(R.string.privacy_link))) {
            drawer(id)
            val view = started()
            assertEquals(Intent.ACTION_VIEW to link, view.action to view.dataString)
        }
        drawer(R.id.nav_remove_ads)
        toolbar.menu.performIdentifierAction(R.id.action_premium, 0)
        // Both the remove-ads drawer item and the premium menu action open PurchaseActivity, and
        // nothing else was started.
        repeat(2) { assertEquals(PurchaseActivity::class.java.name, started().component!!.className) }
        assertNull(started())
    }

    @Test
    fun backClosesTheDrawerThenTheTextThenThePlayerThenLeaves() {
        launchOffline()
        row("story-1").performClick()
        v(R.id.button_text).performClick()
        val d = v(R.id.drawer_layout) as DrawerLayout
        d.openDrawer(START)
        slide(d)
        // 1 where shown: drawer, text, cover, player, list
        val shown = { (listOf(d.isDrawerOpen(START)) + listOf(R.id.webview_id, R.id.task_image, R.id.player_holder, R.id.recycler_view)
                .map { v(it).visibility == View.VISIBLE }).joinToString("") { if (it) "1" else "0" } }
        assertEquals("11010", shown())
        // Each back closes one layer: first the drawer, then the text (the cover returns), then
        // the player (the list returns).
        for (after in listOf("01010", "00110", "00101")) {
            activity.onBackPressed()
            slide(d)
            assertEquals(after, shown())
        }
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        // With nothing left to close, back kills the process.
        activity.onBackPressed()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
