/*
 * Binds a mixed list of feed articles and native ads to a RecyclerView. getItemViewType returns 1
 * for each UnifiedNativeAd and 0 for any other item, and onCreateViewHolder inflates the matching
 * row layout. onBindViewHolder then fills that row. Article rows read shared state from the
 * activity (the premium check, favorite keys, the pressed position and the player's paused flag)
 * and check the download directory, which is resolved once in init. Clicks on a row, its download
 * icon and its favorite icon go to listener objects built with the holder and the article.
 */
package app.feed.ui

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.kids.free.audiobook.audiostrashilkislushat.R
import com.prof.rssparser.Article
import com.squareup.picasso.Picasso

import io.gresse.hugo.vumeterlibrary.VuMeterView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ArticleAdapter(internal val items: List<Any>, activity: MainActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is a cast, not a copy, so edits made through it change items directly, and RecyclerView
     * must then be notified of the change.
     */
    internal val articles get() = items as MutableList<Any>

    var pendingUpdate = false
    internal val activity: MainActivity
    internal val logTag = "ZDNPLX_ADAPTER"

    /**
     * This is captured once when the adapter is built and is not refreshed here, so day counts for
     * the "new" badge are measured from that moment.
     */
    private var nowMillis = Calendar.getInstance().timeInMillis
    /**
     * Matches feed dates written as weekday, day, month name, year, time and zone offset. The
     * English locale lets day and month names parse whatever the device language is.
     */
    private val dateFormat = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH)

    /**
     * Article rows use view type 0; this constant marks ad rows.
     */
    private val AD_VIEW_TYPE = 1
    internal val downloadDir: String

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] is UnifiedNativeAd) AD_VIEW_TYPE else 0
    }

    init {
        this.activity = activity
        // This is resolved once, and every bind checks for downloaded files in this directory.
        this.downloadDir = FileUtils.getDownloadDir(activity)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == AD_VIEW_TYPE) {
            if (holder is AdViewHolder) {
                val nativeAd = items[position] as UnifiedNativeAd
                val adView = holder.itemView


                (adView.findViewById<View>(R.id.ad_headline) as TextView).text = nativeAd.headline
                (adView.findViewById<View>(R.id.ad_body) as TextView).text = nativeAd.body
                (adView.findViewById<View>(R.id.ad_call_to_action) as Button).text = nativeAd.callToAction

                // An ad can lack any of these assets, so each view below is shown or hidden per
                // ad, because recycled rows keep the previous ad's state.
                val icon = nativeAd.icon
                val mediaContent = nativeAd.mediaContent

                // Without an icon, the main image of the media content is shown instead
                if (icon == null) {
                    if (mediaContent != null) {
                        (adView.findViewById<View>(R.id.ad_icon) as ImageView).setImageDrawable(mediaContent.mainImage)
                        (adView.findViewById<View>(R.id.ad_icon) as ImageView).visibility = View.VISIBLE
                    } else {
                        (adView.findViewById<View>(R.id.ad_icon) as ImageView).visibility = View.INVISIBLE
                    }
                } else {
                    (adView.findViewById<View>(R.id.ad_icon) as ImageView).setImageDrawable(icon.drawable)
                    (adView.findViewById<View>(R.id.ad_icon) as ImageView).visibility = View.VISIBLE
                }

                // Price, store and stars become INVISIBLE and keep their space in the layout,
                // while the advertiser line below becomes GONE and its space collapses.
                if (nativeAd.price == null) {
                    (adView.findViewById<View>(R.id.ad_price) as TextView).visibility = View.INVISIBLE
                } else {
                    (adView.findViewById<View>(R.id.ad_price) as TextView).visibility = View.VISIBLE
                    (adView.findViewById<View>(R.id.ad_price) as TextView).text = nativeAd.price
                }

                if (nativeAd.store == null) {
                    (adView.findViewById<View>(R.id.ad_store) as TextView).visibility = View.INVISIBLE
                } else {
                    (adView.findViewById<View>(R.id.ad_store) as TextView).visibility = View.VISIBLE
                    (adView.findViewById<View>(R.id.ad_store) as TextView).text = nativeAd.store
                }

                if (nativeAd.starRating == null) {
                    (adView.findViewById<View>(R.id.ad_stars) as RatingBar).visibility = View.INVISIBLE
                } else {
                    (adView.findViewById<View>(R.id.ad_stars) as RatingBar).rating = nativeAd.starRating!!.toFloat()
                    (adView.findViewById<View>(R.id.ad_stars) as RatingBar).visibility = View.VISIBLE
                }

                if (nativeAd.advertiser == null) {
                    (adView.findViewById<View>(R.id.ad_advertiser) as TextView).visibility = View.GONE
                } else {
                    (adView.findViewById<View>(R.id.ad_advertiser) as TextView).text = nativeAd.advertiser
                    (adView.findViewById<View>(R.id.ad_advertiser) as TextView).visibility = View.VISIBLE
                }

                // This comes after the asset views are filled, so the ad is attached to the views
                // registered in AdViewHolder.
                holder.adView.setNativeAd(nativeAd)

            }
        } else if (viewType == 0) {
            if (holder is ArticleViewHolder) {
                val article = items[position] as Article
                // Days since publication, -1 if the date cannot be parsed
                var daysBetween: Long
                try {
                    // A pubDate that does not match dateFormat throws ParseException, which the
                    // catch turns into -1.
                    val pubDate = dateFormat.parse(article.pubDate)
                    val dif = nowMillis - pubDate.time
                    // The divisions are whole-number, so partial days are dropped. For example,
                    // 331,200,000 ms becomes 331,200 s, then 5,520 min, then 92 h, then 3 days.
                    // The new badge shows for 0 to 6 days, so a future date (negative) or a failed
                    // parse (-1) hides it.
                    daysBetween = dif / 1000 / 60 / 60 / 24
                } catch (e: ParseException) {
                    e.printStackTrace()
                    daysBetween = -1
                }

                // Premium rows show the premium marker, hide the download and favorite icons, and
                // never get the selection highlight.
                val isPremium = activity.isPremiumArticle(article)
                (holder.itemView.findViewById<View>(R.id.title) as TextView).text = article.title
                // Picasso shows the placeholder until the image loads. The resize limits the
                // decoded bitmap to 300 by 300 pixels.
                val requestCreator = Picasso.get().load(article.image)
                requestCreator.placeholder(R.drawable.placeholder)
                requestCreator.resize(300, 300)

                val imageView = holder.itemView.findViewById<View>(R.id.image) as ImageView
                // No callback is passed, so load results are not reported back. Loading into the
                // same ImageView again replaces the earlier request made for a recycled row.
                requestCreator.into(imageView, null)

                (holder.itemView.findViewById<View>(R.id.image_premium) as ImageView).visibility = if (isPremium) View.VISIBLE else View.INVISIBLE
                (holder.itemView.findViewById<View>(R.id.image_new_badge) as ImageView).visibility = if (0 <= daysBetween && 6 >= daysBetween) View.VISIBLE else View.INVISIBLE

                (holder.itemView.findViewById<View>(R.id.image_download) as ImageView).visibility = if (isPremium) View.INVISIBLE else View.VISIBLE
                (holder.itemView.findViewById<View>(R.id.image_favorite) as ImageView).visibility = if (isPremium) View.INVISIBLE else View.VISIBLE


                (holder.itemView.findViewById<View>(R.id.categories) as TextView).text = Html.fromHtml(article.categories)

                // guid must be non-null because !! throws otherwise. The guid is also the key for
                // favorites.
                if (FileUtils.isDownloaded(downloadDir, article.guid!!)) {
                    (holder.itemView.findViewById<View>(R.id.image_download) as ImageView).setImageResource(R.drawable.media_tick)
                } else {
                    (holder.itemView.findViewById<View>(R.id.image_download) as ImageView).setImageResource(R.drawable.media_download)
                }

                // Favorites are looked up by the same guid used for the download check.
                val favoriteArticles = activity.favoriteKeys
                if (favoriteArticles.contains(article.guid!!)) {
                    (holder.itemView.findViewById<View>(R.id.image_favorite) as ImageView).setImageResource(R.drawable.media_favorite_fill)
                } else {
                    (holder.itemView.findViewById<View>(R.id.image_favorite) as ImageView).setImageResource(R.drawable.media_favorite)
                }

                // Only the row whose current adapter position equals the activity's pressed
                // position is highlighted, and only if it is not premium.
                if (activity.pressedItemPosition == holder.adapterPosition && !isPremium) {
                    holder.itemView.setBackgroundColor(activity.resources.getColor(R.color.colorSelectedListItem))
                    (holder.itemView.findViewById<View>(R.id.vumeter) as VuMeterView).visibility = View.VISIBLE
                    // While the player is paused, the meter stays hidden even on the selected row.
                    if (activity.playerService.paused) {
                        (holder.itemView.findViewById<View>(R.id.vumeter) as VuMeterView).visibility = View.GONE
                    }
                } else {
                    // Every other row resets its background and meter, because a recycled view may
                    // still show a previous selection.
                    holder.itemView.setBackgroundColor(activity.resources.getColor(R.color.colorPrimaryLight))
                    (holder.itemView.findViewById<View>(R.id.vumeter) as VuMeterView).visibility = View.GONE
                }

                // Listeners are rebuilt on each bind so they hold this article rather than the one
                // the recycled holder showed before. Action code 0 goes on the download icon and 1
                // on the favorite icon.
                val downloadActionClickListener = ActionClickListener(0, holder, article)
                holder.itemView.findViewById<View>(R.id.image_download).setOnClickListener(downloadActionClickListener)

                val favoriteActionClickListener = ActionClickListener(1, holder, article)
                holder.itemView.findViewById<View>(R.id.image_favorite).setOnClickListener(favoriteActionClickListener)

                // The listener receives the premium flag computed above along with the holder and
                // the article.
                val articleClickListener = ArticleClickListener(holder, article, isPremium)
                holder.itemView.setOnClickListener(articleClickListener)
            }
        }
    }

    /**
     * A view type other than 0 or 1 also gets the ad layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == AD_VIEW_TYPE) {
            val adLayout = LayoutInflater.from(parent.context).inflate(R.layout.ad_unified_list, parent, false)
            return AdViewHolder(adLayout)
        } else if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_list, parent, false)
            return ArticleViewHolder(view)
        } else {
            val adLayout = LayoutInflater.from(parent.context).inflate(R.layout.ad_unified_list, parent, false)
            return AdViewHolder(adLayout)
        }
    }

    inner class ArticleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Lets code that holds only the holder reach the adapter that bound it.
         */
        internal val adapter get() = this@ArticleAdapter
    }
    internal inner class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adView: UnifiedNativeAdView = view.findViewById(R.id.ad_view)

        /**
         * Each asset view is registered with the UnifiedNativeAdView once per holder. Binding then
         * only changes their content and visibility before setNativeAd is called.
         */
        init {

            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            adView.iconView = adView.findViewById(R.id.ad_icon)
            adView.mediaView = adView.findViewById(R.id.ad_media) as MediaView
            adView.priceView = adView.findViewById(R.id.ad_price)
            adView.storeView = adView.findViewById(R.id.ad_store)
            adView.starRatingView = adView.findViewById(R.id.ad_stars)
            adView.advertiserView = adView.findViewById(R.id.ad_advertiser)
        }
    }
}
