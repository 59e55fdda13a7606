/*
 * Drives the main screen of an audio feed app. It loads a cached or freshly downloaded RSS file
 * into ArticleViewModel, shows the articles in a RecyclerView with native ads mixed in, and lets
 * the user filter the list from the search view or the drawer. Item presses, the transport buttons
 * and broadcasts from the bound PlayerService move pressedItemPosition and call playArticleAt,
 * which hands currentArticle to the service and refreshes the player panel. The adapter's articles
 * list is shared state: observers rebuild it, insertNativeAds and savePremiumStatus add or strip
 * ads in place, and getNextPosition and getPreviousPosition walk it. Favorites and premium flags
 * persist in SharedPreferences, and tracks and the feed are fetched with PRDownloader into
 * dirPath.
 */
package app.feed.ui

import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.codemybrainsout.ratingdialog.RatingDialog
import com.downloader.Error
import com.downloader.OnCancelListener
import com.downloader.OnDownloadListener
import com.downloader.OnPauseListener
import com.downloader.OnStartOrResumeListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.kids.free.audiobook.audiostrashilkislushat.R
import com.prof.rssparser.Article
import com.prof.rssparser.Channel
import com.prof.rssparser.Parser
import com.prof.rssparser.sample.kotlin.PlayerService
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Abstract only because initAdsSdk is left to subclasses. onCreate calls it after PRDownloader is
 * initialized and before the first ad load is posted.
 */
abstract class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, SearchView.OnQueryTextListener  {

    val adsController = AdManager(this)
    /**
     * Replaced, not updated, whenever the feed observer or a query change fires, so any reference
     * to an older adapter or its list goes stale.
     */
    lateinit var adapter : ArticleAdapter
    val viewModel : ArticleViewModel by viewModels()
    var purchasePromo : PurchasePromo? = null
    private var isPremiumForever = false
    private var isPremiumSubscription = false
    /**
     * Set in onCreate from FileUtils.getDownloadDir. The feed file and every downloaded track live
     * here, and all isDownloaded checks use it.
     */
    lateinit var dirPath : String
    /**
     * True while the player panel replaces the list. showArticleList clears it, and onBackPressed
     * reads it to choose between returning to the list and leaving the app.
     */
    var isPlayerVisible = false
    /**
     * Read by playArticleAt and playBtn when starting playback, and pushed to the service as
     * looping by setRepeatOn. onCreate starts it as true exactly when the repeat button is hidden.
     */
    var isRepeatOn = false
    /**
     * True while the article's HTML text is shown in the web view instead of the cover image.
     * playArticleAt keeps it only if the next article also has a text asset.
     */
    private var isTextMode = false
    /**
     * When true, playArticleAt still stops the current track but neither starts nor shows the
     * requested article.
     */
    var isPressedArticleLocked = false
    private lateinit var trackTitleView: TextView
    private lateinit var searchView: SearchView
    /**
     * Assigned only in onServiceConnected, so any read before the binding completes throws, as for
     * any lateinit property. Only the seek listener, onDestroy and updateBufferingState check
     * isServiceBound first.
     */
    internal lateinit var playerService : PlayerService
    lateinit var prefs : SharedPreferences
    var isServiceBound = false
    val handler = Handler()
    /**
     * Posted once, one second after onCreate. What it repeats is up to ProgressUpdater.
     */
    var progressUpdateTask: Runnable? = null
    /**
     * Non-null while a sleep timer runs. showTimerDialog uses this to choose between picking a
     * duration and offering cancel, and timerDialog's negative button sets it back to null.
     */
    var countDownTimer: CountDownTimer? = null
    lateinit var timerDialog : MaterialDialog
    lateinit var timerView: TextView
    /**
     * Written by getNextPosition and getPreviousPosition as a side result: true when the move hit
     * an end of the list. nextBtn and previousBtn then hide the matching button instead of
     * playing, and updateBufferingState keeps the seek bar shown.
     */
    private var isAtListEnd = false
    /**
     * Set right after a parse is launched, so a later feed download only refreshes the cached file
     * and does not reload the list.
     */
    private var isRssLoaded = false

    val TAG = "ZDNPLX_MAIN"
    val premiumForeverKey = "premiumForever"
    val premiumSubscriptionKey = "premiumSubscription"
    private val huaweiStoreName = "huawei"
    internal lateinit var currentArticle: Article
    /**
     * Adapter index of the item being played, or -1 when nothing is selected. nextBtn does nothing
     * while it is -1, and every query change resets it.
     */
    var pressedItemPosition = -1
    var previousPressedItemPosition = -1
    /**
     * Holds article guids. The whole set is rewritten to FAVORITES_SET on each toggle and is
     * matched by the favorites filter in onQueryTextChange.
     */
    var favoriteKeys : MutableSet<String> = mutableSetOf<String>()
    /**
     * Name of the feed file under dirPath, used both for the cache check and as the download
     * target.
     */
    private val rssFileName = "en_rss"


    abstract fun initAdsSdk()

    /**
     * Fills playerService and isServiceBound once bindService in onCreate connects.
     * onServiceDisconnected only clears the flag and keeps the old service reference.
     */
    private  val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as PlayerService.PlayerBinder
            playerService = binder.service
            isServiceBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            isServiceBound = false
        }
    }

    /**
     * Maps player broadcasts to screen updates. A finished track or a next request advances like
     * the forward button, and previous steps back. Play, pause and stop only redraw the play
     * button, and unknown actions are ignored.
     */
    private val playerActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.rss.player.PLAYER_ACTION_INFORMATION") {
                val action = intent.getStringExtra("action")
                Log.d(TAG, "playerActionReceiver action=${action}")
                when {
                    action == "PLAYER_ACTION_TRACK_FINISHED" -> nextBtn(null)
                    action == "PLAYER_ACTION_NEXT" -> nextBtn(null)
                    action == "PLAYER_ACTION_PREVIOUS" -> previousBtn(null)
                    action == "PLAYER_ACTION_PAUSE" -> updatePlayButton()
                    action == "PLAYER_ACTION_PLAY" -> updatePlayButton()
                    action == "PLAYER_ACTION_STOP" -> updatePlayButton()
                }
            }
        }
    }

    /**
     * Only releasing the thumb seeks; dragging the bar does nothing until then.
     */
    private val seekBarChangeListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (isServiceBound) {
                val duration = if (playerService.isMediaPlayerReady)
                    playerService.mediaPlayer.getDuration()
                else
                    0
                // The bar runs from 0 to 100, and the duration in milliseconds is cut to whole
                // seconds first. For a 185500 ms track at progress 50: 185500 / 1000 = 185, times
                // 0.5 = 92.5, truncated to 92 s, so the seek goes to 92000 ms. When the player is
                // not ready the duration is 0 and no seek happens.
                val seconds = (duration / 1000 * (seekBar.getProgress().toDouble() / 100)).toInt()
                val milliseconds = seconds * 1000
                //seekTo working only in ready or playing state
                if (playerService.isMediaPlayerReady) {
                    playerService.mediaPlayer.seekTo(milliseconds)
                }
            }
        }
    }

    /**
     * Switches from the player panel back to the list and lets the ad holder size itself to its
     * content again.
     */
    fun showArticleList() {
        if (::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }

        task_holder.visibility = View.INVISIBLE
        player_holder.visibility = View.INVISIBLE
        recycler_view.visibility = View.VISIBLE
        isPlayerVisible = false
        ad_holder.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        ad_holder.requestLayout()
    }

    /**
     * Rebuilds the adapter from each new feed value and hides the progress bar. A null value
     * leaves the screen as it is.
     */
    private val observer : Observer<Channel?> = Observer { articleListState ->
        val mainFilter = getString(R.string.mainFilter)
        if (articleListState != null) {
            var articles : MutableList<Any> = if (mainFilter.isNotEmpty()) {
                // With a non-empty mainFilter, only items whose categories equals it (ignoring case) are
                // listed. A null categories throws here.
                articleListState.articles.filter { article -> article.categories!!.equals(getString(R.string.mainFilter), ignoreCase = true) }.toMutableList<Any>()
            } else {
                // This is a cast, not a copy. In this branch the adapter holds the channel's own
                // list, so ads later inserted into or removed from the adapter also change the
                // view model's data.
                articleListState.articles as MutableList<Any>
            }

            adapter = ArticleAdapter(articles,this)
            recycler_view.adapter = adapter
            adapter.notifyDataSetChanged()
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Shows each view model message once. Writing null back makes the next delivery a no-op
     * through the null check.
     */
    private val snackObserver : Observer<String?> = Observer { message ->
        if (message != null) {
            Snackbar.make(root_layout, message, Snackbar.LENGTH_LONG).show()
            viewModel.snackbarMessage.value = null
        }
    }

    /**
     * The order matters. The theme goes before super.onCreate so the layout is inflated with it,
     * PRDownloader is initialized before any download starts, and the service is bound before the
     * controls are used. After that, the feed is shown from the cache if one exists and refreshed
     * from the network.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        purchasePromo = PurchasePromo(this)
        // packageName + "_preferences" is the same file that
        // PreferenceManager.getDefaultSharedPreferences opens.
        prefs = getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)

        isPremiumForever = prefs.getBoolean(premiumForeverKey, false)
        isPremiumSubscription = prefs.getBoolean(premiumSubscriptionKey, false)
        // work on a copy, the set returned by SharedPreferences must not be modified
        favoriteKeys = prefs.getStringSet("FAVORITES_SET",  mutableSetOf<String>())?.toMutableSet() ?: mutableSetOf<String>()

        dirPath = FileUtils.getDownloadDir(this)

        val downloadConfig = PRDownloaderConfig.newBuilder()
                .setReadTimeout(20000)
                .setConnectTimeout(20000)
                .setUserAgent("PRDownloader")
                .setDatabaseEnabled(true)
                .build()
        PRDownloader.initialize(applicationContext, downloadConfig)

        initAdsSdk()

        // The first ad load is deferred by 500 ms and runs after initAdsSdk has returned.
        Handler().postDelayed(AdLoadTask(adsController), 500)

        bindService(Intent(this, PlayerService::class.java), serviceConnection, Context.BIND_AUTO_CREATE);

        timerDialog = MaterialDialog(this)
            .title(R.string.timer_dialog_title)
        timerDialog.customView(R.layout.dialog_countdown, noVerticalPadding = false)
        // Cancelling here stops the sleep timer and restores the normal timer icon. Clearing
        // countDownTimer makes the next tap on the timer button show the duration list again.
        timerDialog.negativeButton(R.string.timer_dialog_negative) {
            countDownTimer?.cancel()
            button_timer.background = getDrawable(R.drawable.media_timer)
            countDownTimer = null
        }

        recycler_view.let {
            it.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        }
        recycler_view.itemAnimator = DefaultItemAnimator()
        recycler_view.setHasFixedSize(true)

        recycler_view.addItemDecoration(DividerItemDecoration(this, LinearLayout.VERTICAL))

        setSupportActionBar(toolbar)
        val toggle = ActionBarDrawerToggle( this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle);
        toggle.syncState();

        nav_view.setNavigationItemSelectedListener(this);

        viewModel.articleListState.observe(this, observer)
        viewModel.snackbarMessage.observe(this, snackObserver)

        // One flag both hides the seek bar and repeat button and turns repeat on, so with these
        // controls hidden, playback always starts with looping requested.
        isRepeatOn = resources.getBoolean(R.bool.hideSeekingBarAndRepeatBtn)
        if (resources.getBoolean(R.bool.hideSeekingBarAndRepeatBtn)) {
            seek_holder.visibility = View.INVISIBLE
            button_repeat.visibility = View.GONE
        } else {
            seek_holder.visibility = View.VISIBLE
            button_repeat.visibility = View.VISIBLE
        }

        seekingBar_progress.setOnSeekBarChangeListener(seekBarChangeListener)

        progressUpdateTask = ProgressUpdater(this)
        handler.postDelayed(progressUpdateTask!!, 1000)

        val filter = IntentFilter("com.rss.player.PLAYER_ACTION_INFORMATION")
        // Priority only orders delivery of ordered broadcasts. The receiver is unregistered in
        // onDestroy.
        filter.priority = 5
        registerReceiver(playerActionReceiver, filter)

        // Called on every launch with 4, which sets the dialog's session count and the "later"
        // button text.
        showRateDialog(4)

        // A cached feed is shown at once. The download below still runs and only refreshes the
        // cache.
        if (FileUtils.isDownloaded(dirPath, rssFileName)) {
            loadRssFile()
        }

        if (isNetworkAvailable()) {
            val fileURL = getString(R.string.rss_url)
            PRDownloader.download(fileURL, dirPath, rssFileName)
                    .build().start(object : OnDownloadListener {
                        override fun onDownloadComplete() {
                            Log.d(TAG, "onDownloadComplete: rss file cached")
                            // Parses the fresh file only when there was no cache to show.
                            if (!isRssLoaded) { loadRssFile() }
                        }
                        override fun onError(error: Error) {
                            // Without a cached feed nothing else will fill the list.
                            if (!isRssLoaded) { progressBar.visibility = View.GONE }
                            Snackbar.make(root_layout, getString(R.string.snack_feed_failed), Snackbar.LENGTH_LONG).show()
                        }
                    })
        } else {
            if (!FileUtils.isDownloaded(dirPath, rssFileName)) {
                // Offline with no cache there is nothing to list, so the only way out is a
                // non-cancelable dialog whose button finishes the activity.
                AlertDialog.Builder(this)
                        .setMessage(R.string.alert_message)
                        .setTitle(R.string.alert_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_positive) { dialog, which -> finish() }
                        .show()
            }
            Log.d(TAG, "no Inernet")
        }
        showOfflineMessage()
        showArticleList()

        val menu = nav_view.getMenu()
        // For the store named by huaweiStoreName, the all-apps and privacy entries are hidden, as
        // onPrepareOptionsMenu hides the premium item.
        if (getString(R.string.storeName) == huaweiStoreName) {
            menu.findItem(R.id.nav_all_apps).isVisible = false
            menu.findItem(R.id.nav_privacy).isVisible = false
        }
    }

    /**
     * Creates searchView, which submitSearchQuery needs. Drawer filters used before the menu
     * exists would hit an uninitialized lateinit.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

        var searchManager = this.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val menuItem = menu.findItem(R.id.search)
        searchView = menuItem.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(this)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_premium) {
           purchasePromo?.showPurchasePromo()
        }
        // Returns super's result whichever item was chosen.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true keeps the menu shown. Only the premium entry changes, and only for that
     * store.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val premiumItem = menu.findItem(R.id.action_premium)
        if (getString(R.string.storeName) == huaweiStoreName) {
            premiumItem.isVisible = false
        }
        return true
    }

    /**
     * Filter entries go through submitSearchQuery, so the search box shows the active filter.
     * nav_app1 sends an empty query, which restores the full list. The other entries open the
     * purchase promo, a share chooser or a link, and the drawer closes after every choice.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
         when (item.itemId) {
            R.id.nav_app1 -> submitSearchQuery("")
            R.id.nav_app2 -> submitSearchQuery(getString(R.string.drawer_app2))
            R.id.nav_app3 -> submitSearchQuery(getString(R.string.premium_tag))
            R.id.nav_app4 -> submitSearchQuery(getString(R.string.drawer_app4)) //downloads
            R.id.nav_app5 -> submitSearchQuery(getString(R.string.nav5_tag))
            R.id.nav_app6 -> submitSearchQuery(getString(R.string.nav6_tag))
            R.id.nav_app7 -> submitSearchQuery(getString(R.string.nav7_tag))

            R.id.nav_remove_ads -> {
                purchasePromo?.showPurchasePromo()
            }
            R.id.nav_share -> {
                // Null when purchasePromo is null, which sends the share intent with no text.
                // Otherwise the text is share_text, a blank line, then the app link followed by
                // the package name.
                val sharingText = purchasePromo?.let {it.context.getString(R.string.share_text) .toString() + " \n\n" + it.context.getString(R.string.http_app_link) + it.context.packageName}
                val sendIntent: Intent = Intent()
                sendIntent.let {
                    it.action = Intent.ACTION_SEND
                    it.putExtra(Intent.EXTRA_TEXT, sharingText)
                    it.type = "text/plain"
                }

                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_text)))
            }
            R.id.nav_rate -> {
                val intent = Intent(Intent.ACTION_VIEW)
                // market_rate_link with the package name appended. This is also null when
                // purchasePromo is null.
                val link = purchasePromo?.let {it.context.getString(R.string.market_rate_link) + it.context.packageName}
                intent.data = Uri.parse(link)
                startActivity(intent)
            }
            R.id.nav_all_apps -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(getString(R.string.market_all_apps_link))
                startActivity(intent)
            }
            R.id.nav_privacy -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(getString(R.string.privacy_link))
                startActivity(intent)
            }
        }

        drawer_layout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Submission only logs. All filtering happens as the text changes, and returning false leaves
     * default submit handling to the SearchView.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        Log.d(TAG, "query = ${query}")
        return false
    }

    /**
     * The observer strips ads and applies mainFilter. An empty text keeps everything; any other
     * text narrows the list to downloads, favorites, or an exact category or title match. It then
     * installs a new adapter. LiveData delivers a held value at once to a started owner, so the
     * new adapter is normally in place before insertNativeAds runs below.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        Log.d(TAG, "newText = ${newText}")
        viewModel.articleListState.observe(this, Observer { articleListState: Channel? ->
            if (articleListState != null) {
                // A cast, not a copy, so the removeAll below also clears ads from the channel's
                // own list.
                var articles : MutableList<Any> = articleListState.articles as MutableList<Any>
                // drop the native ads that were inserted into the shared list
                articles.removeAll { it is UnifiedNativeAd }
                val mainFilter = getString(R.string.mainFilter)

                if (mainFilter.isNotEmpty()) {
                    // This filters articleListState.articles again, which the removeAll above has already
                    // cleared of ads. The result holds only main-filter articles without ads.
                    articles = articleListState.articles.filter { article -> article.categories!!.equals(mainFilter, ignoreCase = true)} .toMutableList<Any>()
                }

                if (TextUtils.isEmpty(newText)) {
                    adapter = ArticleAdapter(articles,this)
                } else {
                    // The drawer's downloads and favorites entries submit these strings as
                    // queries, so a prefix match selects them. Any other text must equal the
                    // item's categories or title, ignoring case.
                    if (newText!!.startsWith(getString(R.string.drawer_app4))) { // downloads
                        articles = articles.filter { it is Article && FileUtils.isDownloaded(dirPath, it.guid!!) }.toMutableList()
                    } else if (newText.startsWith(getString(R.string.drawer_app2))) { // favorites
                        articles = articles.filter { it is Article && favoriteKeys.contains(it.guid!!)}.toMutableList()
                    } else { // any other filter
                        // Matching is whole-string, so partly typed text lists nothing until it
                        // equals a category or a title.
                        articles = articles.filter { it is Article && (it.categories!!.equals(newText, ignoreCase = true) || it.title!!.equals(newText, ignoreCase = true)) }.toMutableList()
                    }

                    adapter = ArticleAdapter(articles,this)
                }
                // Resets the selection, because old indices would point at different items in the
                // new list. The next button does nothing until an item is pressed.
                pressedItemPosition = -1
                recycler_view.adapter = adapter
                adapter.notifyDataSetChanged()
                showArticleList()
            }
        })

        logPressedPositions()
        // Re-adds ads to the adapter built by the observer above. Before any adapter exists it
        // returns at once.
        insertNativeAds()

        return true
    }

     /**
      * Inserts the loaded native ads into adapter.articles in place: first at native_ads_first,
      * then every native_ads_offset items, cycling through the ads again when they run out. It
      * stops at the first index not below size - 1, so each ad lands with at least two items after
      * it. Example with first 3, offset 10, two ads and 25 articles: inserts go at 3, 13 and 23
      * (the first ad again), reaching size 28. Index 33 is not below 27, so it notifies and
      * returns. Premium users and an empty ad list see no change.
      */
     fun insertNativeAds() {
        if (!::adapter.isInitialized) return

        Log.d(TAG,"insertAdsInListItems b mainActivity.adapter.articles = ${adapter.articles.size}")
        if (adsController.nativeAds.size > 0 && !isPremiumUser()) {
            val offset = resources.getInteger(R.integer.native_ads_offset)
            var index = resources.getInteger(R.integer.native_ads_first)
            while (true) {
                for (i in 0 until adsController.nativeAds.size) {
                    // size - 1 is read on every pass, so it grows by one after each insert.
                    if (index < adapter.articles.size - 1) {
                        adapter.articles.add(index, adsController.nativeAds[i])
                        index = index + offset
                    } else {
                        adapter.notifyDataSetChanged()
                        Log.d(TAG,"insertAdsInListItems a mainActivity.adapter.articles = ${adapter.articles.size}")
                        return
                    }
                }
            }
        }
    }


    fun logPressedPositions() {
        Log.d(TAG, "nextBtn pressedItemPosition = ${pressedItemPosition}")
        Log.d(TAG, "nextBtn previousPressedItemPosition = ${previousPressedItemPosition}")
    }

     /**
      * The View argument is unused, and the receiver passes null. The method marks the adapter
      * pending, moves to the next playable item and plays it; at the end of the list it only hides
      * the forward button. It needs a bound service, since it writes paused first.
      */
     fun nextBtn(v: View?) {
        adapter.pendingUpdate = true
        playerService.paused = false

        if (pressedItemPosition != -1) {
            // Example in a five-item list of plain articles: from 3 this gives 4, which plays.
            // Pressing again from 4 returns 4 with isAtListEnd set, so the forward button hides
            // and nothing new plays.
            pressedItemPosition = getNextPosition(pressedItemPosition)

            if (isAtListEnd) { button_forward.visibility = View.INVISIBLE
            } else {
                previousPressedItemPosition = pressedItemPosition
                Log.d(TAG, "nextBtn newPosition=${pressedItemPosition}")
                playArticleAt(pressedItemPosition)
                button_backward.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Playback is stopped only while bound. The binding and the receiver from onCreate are
     * released here.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        if (isServiceBound) {
            playerService.stopPlayback()
        }
        unbindService(serviceConnection);
        isServiceBound = false
        unregisterReceiver(playerActionReceiver)

    }

    /**
     * Back first closes the drawer, then leaves text mode, then returns from the player to the
     * list. Only from the list does it exit through AppExitHelper.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START);
        } else if (isTextMode) {
            isTextMode = false
            task_image.visibility = View.VISIBLE
            webview_id.visibility = View.GONE

        } else if (isPlayerVisible) {
            showArticleList()
        } else {
            AppExitHelper.exitApp()
        }
    }

    /**
     * Acts only when the item at position is an Article; for an ad it just refreshes and scrolls.
     * It stops the current track, then, unless isPressedArticleLocked, plays the new article with
     * the current repeat flag, loads its cover, sets the buttons and, in text mode, its text.
     * pendingUpdate, raised by nextBtn and previousBtn, is lowered once an Article is handled. The
     * scroll uses pressedItemPosition, which both callers in this file set to position first.
     */
    fun playArticleAt(position: Int) {
        Log.d(TAG, "playNextPrevious isPressedArticleLocked=${isPressedArticleLocked}")
        logPressedPositions()

        val item = adapter.articles[position]
        if (item is Article) {
            playerService.stopMediaPlayer()

            if (!isPressedArticleLocked) {
                currentArticle = item

                playerService.title = currentArticle.title!!
                playerService.play(currentArticle, dirPath, isRepeatOn)
                track_title.text = currentArticle.title!!

                // Scaled to 1500 by 1500, with a placeholder shown until the image loads. No
                // callback is attached.
                Picasso.get().load(currentArticle.image)
                        .placeholder(R.drawable.placeholder)
                        .resize(1500, 1500)
                        .into(task_image, null)

                button_play.background = getResources().getDrawable(R.drawable.media_pause, null);

                updateArticleButtons()
                Log.d(TAG, "isTextMode = ${isTextMode}")
                // In text mode the web view follows the new article if assets/text holds its
                // guid.html. Otherwise the screen falls back to the cover image and text mode
                // ends.
                if (isTextMode) {
                    val text_fileList = assets.list("text")
                    if (text_fileList!!.contains("${currentArticle.guid!!}.html")) {
                        webview_id.loadUrl("file:///android_asset/text/${currentArticle.guid!!}.html")
                    } else {
                        task_image.visibility = View.VISIBLE
                        webview_id.visibility = View.GONE
                        isTextMode = false
                    }
                }
            }

            updateBufferingState()
            adapter.pendingUpdate = false
        }
        adapter.notifyDataSetChanged()
        recycler_view.scrollToPosition(pressedItemPosition)
    }

     /**
      * Mirrors nextBtn, but runs whenever the list is non-empty, even with nothing selected. From
      * -1 or 0, getPreviousPosition returns 0 with the end flag set: pressedItemPosition becomes 0
      * and only the backward button hides.
      */
     fun previousBtn(v: View?) {
        adapter.pendingUpdate = true
        playerService.paused = false

        if (adapter.articles.size > 0) {
            pressedItemPosition = getPreviousPosition(pressedItemPosition)

            if (isAtListEnd) {
                button_backward.visibility = View.INVISIBLE
            } else {
                previousPressedItemPosition = pressedItemPosition

                Log.d(TAG, "previousBtn newPosition=${pressedItemPosition}")
                playArticleAt(pressedItemPosition)

                button_forward.visibility = View.VISIBLE
            }
        }
    }

     /**
      * Pauses a playing track; otherwise starts currentArticle again, using the title shown on
      * screen. currentArticle must already be set by a press or by playArticleAt, or the lateinit
      * read throws.
      */
     fun playBtn(v: View?) {
        Log.d(TAG, "playBtn")
        logPressedPositions()
        if (playerService.isPlaying()) {
            playerService.pauseMusic()
            button_play.background = getResources().getDrawable(R.drawable.media_play, null)

        } else {
            playerService.title = track_title.text.toString()
            playerService.play(currentArticle, dirPath, isRepeatOn)

            button_play.background = getResources().getDrawable(R.drawable.media_pause, null)

            updateBufferingState()
        }
    }

     /**
      * Flips the repeat flag and its icon and stores it on the service for later plays. It is
      * applied to the current MediaPlayer only when that player is ready.
      */
     fun setRepeatOn(v: View) {
        Log.d(TAG, "setRepeatOn")
        if (isRepeatOn) {
            isRepeatOn = false
            button_repeat.background = getDrawable(R.drawable.media_repeat)

        } else {
            isRepeatOn = true
            button_repeat.background = getDrawable(R.drawable.media_repeat_on)
        }
        playerService.looping = isRepeatOn
        if (playerService.isMediaPlayerReady) {
            playerService.mediaPlayer.isLooping = isRepeatOn
        }
    }

     /**
      * A downloaded track is offered for deletion. Otherwise the article link is downloaded into
      * dirPath under FileUtils.fileNameFor(guid), and an article without a link does nothing.
      * While the download runs, the button is swapped for a progress bar, and it comes back when
      * the download ends.
      */
     fun downloadDeleteFile(v: View) {
        Log.d(TAG, "downloadDeleteFile")
        val fileName = currentArticle.guid!!
        if (FileUtils.isDownloaded(dirPath, fileName)) {
            showDeleteDialog()
        } else {
            val downloadURL = currentArticle.link
            if (downloadURL != null) {
                val downloadName = FileUtils.fileNameFor(currentArticle.guid!!)

                PRDownloader.download(downloadURL, dirPath, downloadName)
                        .build()
                        .setOnStartOrResumeListener(OnStartOrResumeListener {
                            button_progressbar.visibility = View.VISIBLE
                            button_download.visibility = View.GONE
                        })
                        .setOnPauseListener(OnPauseListener { })
                        .setOnCancelListener(OnCancelListener { })
                        .start(object : OnDownloadListener {
                            // These callbacks read currentArticle when they fire, so if the user
                            // has moved on, the log names the new article. The adapter refresh
                            // lets rows show the new downloaded state.
                            override fun onDownloadComplete() {
                                Log.d(TAG, "onDownloadComplete fileName = ${currentArticle.guid!!}")
                                button_progressbar.visibility = View.GONE
                                button_download.background = getDrawable(R.drawable.media_tick)
                                button_download.visibility = View.VISIBLE
                                adapter.notifyDataSetChanged()
                            }
                            override fun onError(error: Error) {
                                button_progressbar.visibility = View.GONE
                                button_download.visibility = View.VISIBLE
                                Toast.makeText(this@MainActivity, R.string.download_failed, Toast.LENGTH_SHORT).show()
                            }
                        })
            }
        }
    }

     /**
      * Toggles the current guid in favoriteKeys, updates the icon, persists the whole set and
      * refreshes the list so rows show the change.
      */
     fun addRemoveFavorites(view: View?) {
        Log.d(TAG, "addRemoveFavorites")
        if (favoriteKeys.contains(currentArticle.guid!!)) {
            Toast.makeText(this, "File was removed from Favorites", Toast.LENGTH_SHORT).show()

            favoriteKeys.remove(currentArticle.guid!!)
            button_favorite.background = getDrawable(R.drawable.media_favorite)

        } else {
            Toast.makeText(this, "File was added to Favorites", Toast.LENGTH_SHORT).show()

            favoriteKeys.add(currentArticle.guid!!)
            button_favorite.background = getDrawable(R.drawable.media_favorite_fill)
        }

        prefs.edit().putStringSet("FAVORITES_SET", favoriteKeys).apply()
        adapter.notifyDataSetChanged()
    }

     /**
      * Toggles between the cover image and the article's HTML asset in the web view.
      */
     fun showText(view: View?) {
        if (isTextMode) {
            isTextMode = false
            task_image.visibility = View.VISIBLE
            webview_id.visibility = View.GONE

        } else {
            isTextMode = true
            task_image.visibility = View.GONE
            webview_id.visibility = View.VISIBLE
            val strText = "file:///android_asset/text/${currentArticle.guid!!}.html"
            webview_id.loadUrl(strText)
        }
    }

     /**
      * With no running timer, lets the user pick a sleep duration and starts a SleepTimer that
      * ticks every 1000 ms. With a timer running, it shows timerDialog, whose negative button
      * cancels it. The icon turns to the pressed state either way, even if the list is dismissed
      * without a choice.
      */
     fun showTimerDialog(view: View?) {
        if (countDownTimer == null) {
            MaterialDialog(this)
                .title(R.string.timer_dialog_title)
                .listItemsSingleChoice(R.array.timer_dialog_array) { _, index, text ->
                    Log.d(TAG, "Selected item ${text} at index ${index}")
                    // Indices 0 to 4 map to 5, 15, 30, 45 and 60 minutes, so index 4 gives
                    // 3,600,000 ms. Any other index gives 0.
                    val duration =
                            when (index) {
                                0 -> TimeUnit.MINUTES.toMillis(5)
                                1 -> TimeUnit.MINUTES.toMillis(15)
                                2 -> TimeUnit.MINUTES.toMillis(30)
                                3 -> TimeUnit.MINUTES.toMillis(45)
                                4 -> TimeUnit.HOURS.toMillis(1)
                                else -> TimeUnit.MILLISECONDS.toMillis(0)
                            }
                    countDownTimer = SleepTimer(this, duration, 1000)
                    countDownTimer?.start()
                }
                .show()
        } else {
            timerDialog.show()
        }

        button_timer.background = getDrawable(R.drawable.media_timer_pressed)
    }

    /**
     * Puts a drawer filter into searchView so that onQueryTextChange filters the list. An empty
     * query collapses the search view and any other query expands it. The keyboard is then hidden
     * for whichever view has focus.
     */
    fun submitSearchQuery(query: String) {
        searchView.setQuery(query, true)
        searchView.isIconified = query.isEmpty()

        currentFocus?.let {
            val inputMethodManager =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Reads the whole cached feed on the calling thread, then parses it in the view model's scope.
     * isRssLoaded is set as soon as the parse is launched, not when it ends. readText throws if
     * the file is missing, so both callers in this file run it only after the file is known to
     * exist.
     */
    fun loadRssFile() {
        val file = File(dirPath, rssFileName)
        Log.d(TAG, "file_url = $file")
        val inputString = file.readText(Charsets.UTF_8)

        // Create the parser
        val parser = Parser(null, Charsets.UTF_8, null, null, null)

        viewModel.viewModelScope.launch {
            viewModel.loadRssFeedCoroutine(parser, inputString)
        }
        isRssLoaded = true
    }

     /**
      * Either flag counts. Both are read from preferences in onCreate.
      */
     fun isPremiumUser(): Boolean {
        return isPremiumForever || isPremiumSubscription
    }

     /**
      * Moves forward to the next plain, unlocked article, recursing past native ads and premium
      * articles. An out-of-range or last position jumps to the last index and sets isAtListEnd,
      * and that index is returned even if it is an ad or locked. Example: from 2 in [A, B, C, ad,
      * D], it lands on 3, sees the ad, recurses and returns 4 (D) with the flag false.
      */
     fun getNextPosition(position: Int) : Int {
        val newPosition: Int
        if (position < 0 || position >= adapter.articles.size - 1) {
            newPosition = adapter.articles.size - 1
            isAtListEnd = true
        } else {
            newPosition = position + 1
            isAtListEnd = false
        }
        Log.d(TAG, "getNextPosition nextPosition=${newPosition}")

        // skip native ads and locked premium articles
        if (adapter.articles[newPosition] !is UnifiedNativeAd) {
            if (!isPremiumArticle(adapter.articles[newPosition] as Article)) {
                return newPosition
            }
        }
        if (isAtListEnd) {
            return newPosition
        }
        return getNextPosition(newPosition)

    }

     /**
      * Moves back to the previous plain, unlocked article, recursing past ads and premium
      * articles. A position of 0 or below, or past the end, returns 0 with isAtListEnd set,
      * without checking item 0. Example in [ad, A, B]: from 2 it returns 1. From 1 it checks 0,
      * skips the ad and recurses with 0, which returns 0 with the flag set, so previousBtn hides
      * the backward button.
      */
     fun getPreviousPosition(position: Int) : Int {
       if (position <= 0 || position > adapter.articles.size - 1) {
            isAtListEnd = true
            return 0
        } else {
            isAtListEnd = false
            val newPosition = position - 1
            Log.d(TAG, "getPreviousPosition position=${position} and nextPosition=${newPosition}")

            if (adapter.articles[newPosition] !is UnifiedNativeAd) {
                if (!isPremiumArticle(adapter.articles[newPosition] as Article)) {
                    return newPosition
                }
            }
            return getPreviousPosition(newPosition)
        }
    }

     /**
      * Deletes the current audio file only after confirmation and resets the download icon. The
      * negative button just closes the dialog.
      */
     fun showDeleteDialog() {
        val dialog = MaterialDialog(this)
                .title(R.string.delete_dialog_title)
                .message(R.string.delete_dialog_message)
        dialog.positiveButton(android.R.string.ok) {
            val fileName = currentArticle.guid!!
            // The file is deleted under FileUtils.fileNameFor(guid), the same name the download used.
            File(dirPath, FileUtils.fileNameFor(fileName)).delete()

            button_download.background = getDrawable(R.drawable.media_download_alpha)
            adapter.notifyDataSetChanged()
        }
        dialog.negativeButton { }
        dialog.show()
    }

     /**
      * Builds and shows the rating dialog with a threshold of 4; submitted feedback becomes an
      * email intent to new_rate_email_address. A positive appStartCount is passed as session with
      * a "later" button. 0, used after a premium change, leaves session unset and labels the
      * button cancel.
      */
     fun showRateDialog(appStartCount: Int){
        val builder = RatingDialog.Builder(this).apply {
            threshold = 4f
            title = getString(R.string.new_rate_title)
            formTitle = getString(R.string.new_rate_form_title)
            feedbackFormHint = getString(R.string.new_rate_form_hint)
            cancelText = getString(android.R.string.cancel)
            submitText = getString(android.R.string.ok)
            negativeText = getString(R.string.new_rate_button_never)
            ratingBarColor = R.color.gold
            ratingBarBackgroundColor = R.color.grey_400
            ratingDialogFormListener = object : RatingDialog.Builder.RatingDialogFormListener {
                override fun onFormSubmitted(feedback: String) {
                    val intent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse("mailto:" + getString(R.string.new_rate_email_address))
                        putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.new_rate_email_subject)} - ${getString(R.string.app_name)}")
                        putExtra(Intent.EXTRA_TEXT, feedback)
                    }
                    startActivity(Intent.createChooser(intent, getString(R.string.new_rate_email_chooser)))
                }
            }
            if (appStartCount > 0) {
                session = appStartCount
                positiveText = getString(R.string.new_rate_button_later)
            } else {
                positiveText = getString(android.R.string.cancel)
            }
        }
        RatingDialog(builder.context, builder).show()
    }

     /**
      * Runs in onCreate after the feed setup, so offline users see it whether or not a cached feed
      * was loaded.
      */
     fun showOfflineMessage() {
        if (!isNetworkAvailable()) {
            Snackbar.make(root_layout, getString(R.string.snack_offline), Snackbar.LENGTH_LONG).show()
        }
    }

     /**
      * Uses activeNetworkInfo, so true means some network reports itself connected, not that the
      * feed host is reachable.
      */
     fun isNetworkAvailable(): Boolean {
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

     /**
      * Returns the bound service. Like any lateinit read, it throws if the binding has not
      * completed.
      */
     fun getPlayerService(): PlayerService {
        return  playerService
    }

    /**
     * True only when the article's categories equals premium_tag, ignoring case, and the user is
     * not premium. A null categories is never premium. getNextPosition and getPreviousPosition
     * skip these articles.
     */
    fun isPremiumArticle(article: Article) : Boolean {
        return (article.categories!= null &&
                article.categories.equals(getString(R.string.premium_tag), ignoreCase = true) &&
                !isPremiumUser())
    }

    /**
     * Refreshes the player panel's favorite, download and text buttons for currentArticle, using
     * its guid for all three checks.
     */
    fun updateArticleButtons() {
        val fileName = currentArticle.guid!!
        if (favoriteKeys.contains(fileName)) {
            button_favorite.background = getDrawable(R.drawable.media_favorite_fill)
        } else {
            button_favorite.background = getDrawable(R.drawable.media_favorite)
        }

        if (FileUtils.isDownloaded(dirPath, fileName)) {
            button_download.background = getDrawable(R.drawable.media_tick)
        } else {
            button_download.background = getDrawable(R.drawable.media_download_alpha)
        }

        val text_fileList = assets.list("text")
        // The text button appears only when assets/text/<guid>.html exists. showText relies on that
        // file being present.
        button_text.visibility = if (text_fileList!!.contains("${fileName}.html")) View.VISIBLE else View.GONE
    }

    /**
     * Shows the buffering spinner in place of the seek bar while the service's player is not
     * ready. At a list end, or once the player is ready, the seek bar returns. Does nothing before
     * the service is bound.
     */
    fun updateBufferingState() {
        if (isServiceBound) {
            if (!playerService.isMediaPlayerReady
                && !isAtListEnd) {
                seekingBar_progress.visibility = View.INVISIBLE
                progress_buffering.visibility = View.VISIBLE
            } else {
                seekingBar_progress.visibility = View.VISIBLE
                progress_buffering.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Only logs.
     */
    fun onArticleLocked() {
        Log.d(TAG, "onArticleLocked")
    }

    fun setCurrentArticle(article: Article) {
        currentArticle = article
    }

    /**
     * Redraws the play button from the service's playing state. The receiver calls it for play,
     * pause and stop broadcasts.
     */
    fun updatePlayButton() {
        if (playerService.isPlaying()) {
            button_play.background = getResources().getDrawable(R.drawable.media_pause, null);
        } else {
            button_play.background = getResources().getDrawable(R.drawable.media_play, null);
        }
    }


    /**
     * Left-pads single digits: 7 gives "07", 12 gives "12".
     */
    fun padTwoDigits(value:Long) : String {
        return if (value >= 10) value.toString() else "0$value"
    }

    /**
     * True for premium users, and otherwise only until the deadline day starts. The string is
     * parsed as yyyy-MM-dd at midnight in the default time zone; from that midnight on, todayDate
     * is after it and the result is false.
     */
    fun isBeforeDeadline() : Boolean {
        if (isPremiumUser())
            return true

        val todayDate = Date()
        val premiumDateText = getString(R.string.deadline)
        Log.d(TAG, "Today date is ${todayDate}")

        val simpleDateFormatter = SimpleDateFormat("yyyy-MM-dd")
        var premiumDate  : Date

        try {
            premiumDate = simpleDateFormatter.parse(premiumDateText)
            Log.d(TAG, "premiumDate from TEXT = ${premiumDate}")
        } catch (e : ParseException) {
            // An unparsable deadline falls back to a fixed past date that keeps the current time
            // of day, so the result is false. Calendar months start at 0, so MONTH 1 is the second
            // month.
            val dateAD = Calendar.getInstance()
            dateAD.set(Calendar.YEAR, 1990)
            dateAD.set(Calendar.MONTH, 1)
            dateAD.set(Calendar.DAY_OF_MONTH, 1)
            premiumDate = dateAD.time
            Log.d(TAG, "premiumDate ParseException  = ${premiumDate}")
            e.printStackTrace()
        }

        return if (todayDate.after(premiumDate)) {
            Log.d(TAG, "Today is AFTER premiumDate. SHOW ADS")
            false
        }
        else {
            Log.d(TAG, "Today is BEFORE premiumDate. HIDE ADS")
            true
        }
    }

    /**
     * Persists a premium flag. Only when the new value differs from the stored one does it show
     * the rating dialog without a session, strip native ads from the current list and hide the
     * banner.
     */
    fun savePremiumStatus(key: String, status: Boolean) {
        Log.d(TAG, "savePremiumStatus")

        val currentStatus = prefs.getBoolean(key, false)
        if (status != currentStatus) {
            showRateDialog(0)
            if (::adapter.isInitialized) {
                Log.d(adapter.logTag, "removeNativeAds")
                adapter.articles.removeAll { it is UnifiedNativeAd }
                adapter.notifyDataSetChanged()
            }
            if (adsController.bannerAd != null) {
                adsController.bannerAd!!.visibility = View.GONE
            }
        }
        prefs.edit().putBoolean(key, status).apply()
    }
}
