/*
 * Shared base for the app's Robolectric tests. It launches MainActivity through Host and finds the
 * list and its articles. It also builds the setup a test needs before launching: feed text, a
 * cached feed, an offline network state and stored preferences.
 */
package app.feed.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kids.free.audiobook.audiostrashilkislushat.R
import com.prof.rssparser.Article
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Host
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Starts the app through its launcher, as the README's start does, and reads its screen. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Only launch sets this, so helpers that read activity, list or articles need a launch first.
     */
    lateinit var activity: MainActivity
    val list: RecyclerView get() = activity.findViewById(R.id.recycler_view)
    /**
     * Drops the native ad entries, leaving only the articles in list order.
     */
    val articles: List<Article> get() = activity.adapter.articles.filterIsInstance<Article>()

    fun launch(): MainActivity {
        activity = Host.launch().get()
        return activity
    }

    fun launchAndList(): MainActivity {
        launch()
        // The list has no adapter until the activity sets one, so tests that read rows call this
        // rather than launch.
        Host.waitUntil { list.adapter != null }
        return activity
    }

    /**
     * Clears the active network so the app sees no connection.
     */
    fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * The default shared preferences file is named after the package plus "_preferences", so this
     * reads what the app stores, FAVORITES_SET among it.
     */
    fun prefs() = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)

    /**
     * Writes under "en_rss" in the downloads folder, the same name the app caches its feed under,
     * so an offline launch lists this text.
     */
    fun cacheFeed(text: String) = File(FileUtils.getDownloadDir(app), "en_rss").writeText(text)

    /**
     * pubDate is daysAgo before now, in RSS date form; for example, 6.9 days is 596160000 ms
     * earlier. Every item links the same served story-1.wav.
     */
    fun item(guid: String, category: String, daysAgo: Double = 100.0) = "<item><guid>$guid</guid><title>$guid</title>" +
            "<link>http://localhost:8089/audio/story-1.wav</link><category>$category</category><pubDate>" +
            SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(Date(System.currentTimeMillis() - (daysAgo * 86400000).toLong())) +
            "</pubDate></item>"

    fun feed(vararg items: String) = "<rss version=\"2.0\"><channel>${items.joinToString("")}</channel></rss>"

    /** The list row of the article with this title, laid out. */
    fun row(title: String): View {
        // indexOfFirst runs over the adapter list with the ads included, so the result is an
        // adapter position.
        val position = activity.adapter.articles.indexOfFirst { it is Article && it.title == title }
        list.scrollToPosition(position)
        Host.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun snackbarText(): String? {
        Host.waitUntil(3000) { activity.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_text) != null }
        return activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }
}
