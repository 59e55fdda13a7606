/*
 * Robolectric tests of how the feed reaches the list. Online it is fetched and cached; offline it
 * is read from the cache, and an alert appears when there is no cache. They also check the
 * snackbar messages for a failed download and for unparseable text, and the row badges and icons.
 */
package app.feed.ui

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.kids.free.audiobook.audiostrashilkislushat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import start.Host
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class FeedTest : AppTestBase() {

    @Test
    fun downloadsCachesAndListsTheServedFeed() {
        launchAndList()
        // The six served articles are listed in feed order, and the raw feed is cached as en_rss.
        assertEquals(listOf("The Little Fox", "Rain on the Roof", "Morning Song", "The Golden Key", "The Brave Hedgehog", "The Silver Moon"),
                articles.map { it.title })
        assertTrue(File(activity.dirPath, "en_rss").readText().contains("story-6"))
    }

    @Test
    fun offlineListsTheCacheAndSaysSo() {
        offline()
        cacheFeed(feed(item("cached", "Poems")))
        launchAndList()
        assertEquals(listOf("cached"), articles.map { it.title })
        assertEquals(app.getString(R.string.snack_offline), snackbarText())
    }

    @Test
    fun offlineWithoutCacheShowsAnAlertThatClosesTheActivity() {
        offline()
        launch()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        // The alert can't be cancelled, so its positive button is the only way out, and that
        // button finishes the activity.
        assertFalse(shadowOf(alert).isCancelable)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitUntil { activity.isFinishing }
    }

    @Test
    fun aFeedDownloadThatFailsStopsTheSpinnerAndSaysSo() {
        // a file where the downloads folder goes: the feed can't be saved
        File(FileUtils.getDownloadDir(app)).run { delete(); writeText("") }
        launch()
        assertEquals(app.getString(R.string.snack_feed_failed), snackbarText())
        // Even on failure the spinner ends up hidden, with GONE.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun aFeedThatDoesNotParseReachesTheSnackbar() {
        cacheFeed("<html>not a feed</html>")
        launch()
        // The snackbar message, built from the parse exception, is expected to contain the
        // unparseable markup.
        assertTrue(snackbarText()!!.contains("<html>"))
    }

    @Test
    fun rowsShowTheNewBadgeForSixDaysAndTheDownloadAndFavoriteIcons() {
        offline()
        cacheFeed(feed(item("today", "Poems", 0.0), item("six", "Poems", 6.9), item("seven", "Poems", 7.1),
                item("future", "Poems", -2.0), item("undated", "Poems").replace(Regex("<pubDate>.*</pubDate>"), "<pubDate>yesterday</pubDate>")))
        File(FileUtils.getDownloadDir(app), "six").writeText("audio")
        prefs().edit().putStringSet("FAVORITES_SET", setOf("today")).commit()
        launchAndList()
        // The badge shows for items 0 and 6.9 days old. It does not show for 7.1 days, for a date
        // two days ahead, or for a pubDate that can't be parsed.
        assertEquals(listOf(true, true, false, false, false),
                listOf("today", "six", "seven", "future", "undated").map { row(it).findViewById<View>(R.id.image_new_badge).visibility == View.VISIBLE })
        val icon = { title: String, id: Int -> shadowOf((row(title).findViewById<ImageView>(id)).drawable).createdFromResId }
        // "six" counts as downloaded because a file of that name exists in the downloads folder;
        // "today" has the filled heart from FAVORITES_SET.
        assertEquals(R.drawable.media_tick, icon("six", R.id.image_download))
        assertEquals(R.drawable.media_download, icon("today", R.id.image_download))
        assertEquals(R.drawable.media_favorite_fill, icon("today", R.id.image_favorite))
        assertEquals(R.drawable.media_favorite, icon("six", R.id.image_favorite))
    }
}
