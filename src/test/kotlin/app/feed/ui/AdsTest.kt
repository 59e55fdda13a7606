/*
 * Robolectric tests of the ads and rating flows. They cover the banner's size and the native ad
 * rows in the list, the interstitial holding back a newly chosen track, the feedback path after a
 * low rating, the banner's adaptive height per screen size, and that a premium user gets no ads.
 */
package app.feed.ui

import android.app.Dialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.kids.free.audiobook.audiostrashilkislushat.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import start.Host

class AdsTest : AppTestBase() {

    /**
     * Flattens a view tree depth first, each parent before its children, so a dialog's buttons and
     * fields can be found by type or text.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Indices in the adapter list that hold a native ad rather than an article.
     */
    private fun adPositions() = activity.adapter.articles.indices.filter { activity.adapter.articles[it] is UnifiedNativeAd }

    /**
     * This is the same count at which NativeAdLoadedListener calls insertNativeAds, so after this
     * wait the ad rows are in the list.
     */
    private fun waitForNativeAds() = Host.waitUntil { activity.adsController.nativeAds.size == app.resources.getInteger(R.integer.native_ads_number) }

    @Test
    fun bannerAndNativeAdRowsShowBetweenTheArticles() {
        launchAndList()
        waitForNativeAds()
        val banner = activity.findViewById<ViewGroup>(R.id.ad_holder).getChildAt(0) as com.google.android.gms.ads.AdView
        val size = activity.adsController.getAdaptiveSize()
        assertEquals(listOf(size.width, size.height), listOf(banner.adSize!!.width, banner.adSize!!.height))
        Host.waitUntil { banner.text == "Banner ad" }
        // With six articles the ads sit at 2 and 5, each after two articles, giving 6 + 2 = 8
        // rows.
        assertEquals(listOf(2, 5), adPositions())
        assertEquals(8, list.adapter!!.itemCount)
        // Row 5 has no view holder until it is laid out, hence the scroll and then the wait.
        list.scrollToPosition(5)
        Host.waitUntil { list.findViewHolderForAdapterPosition(5) != null }
        assertEquals("Native ad 2", list.findViewHolderForAdapterPosition(5)!!.itemView.findViewById<TextView>(R.id.ad_headline).text)
    }

    @Test
    fun theInterstitialHoldsTheNewTrackUntilItCloses() {
        launchAndList()
        val ads = activity.adsController
        Host.waitUntil { ads.isInterstitialCreated() && ads.admobInterstitial.a_4.e != null }
        val player = activity.playerService
        var ad: Dialog? = null
        // Alternating two titles makes every tap pick a new track. Up to 40 taps are tried until
        // one opens the interstitial dialog, and each tap also checks that ad_holder keeps the
        // banner's adaptive height in pixels.
        for (n in 0 until 40) {
            row(if (n % 2 == 0) "The Little Fox" else "Rain on the Roof").performClick()
            assertEquals(ads.getAdaptiveSize().getHeightInPixels(activity), activity.findViewById<View>(R.id.ad_holder).layoutParams.height)
            ad = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            if (ad != null) break
        }
        // The flag is set, and even once the track is prepared and Host.run(300) has passed,
        // playback stays held while the ad is open.
        assertTrue(player.suppressAutoStart)
        Host.waitUntil { player.isMediaPlayerReady }
        Host.run(300)
        assertFalse(player.mediaPlayer.isPlaying)
        // The close is expected to reach onAdClosed, which clears the flag, starts the prepared
        // track and loads the next interstitial.
        views(ad!!.window!!.decorView).first { it is Button && it.text == "Close" }.performClick()
        Host.waitUntil { player.mediaPlayer.isPlaying }
        assertFalse(player.suppressAutoStart)
        Host.waitUntil { ads.admobInterstitial.a_4.e!!.e0() }
    }

    @Test
    fun aLowRatingLeadsThroughTheFeedbackFormToTheEmailChooser() {
        // The first three launches show no rating dialog; the fourth one does.
        repeat(3) {
            launch()
            assertNull(ShadowDialog.getLatestDialog())
        }
        launch()
        val d = ShadowDialog.getLatestDialog() as com.codemybrainsout.ratingdialog.RatingDialog
        val all = views(d.window!!.decorView)
        val bar = all.first { it is RatingBar } as RatingBar
        bar.requestFocus()
        // Two right-key presses move the focused bar to a low rating, which should bring up the
        // feedback form.
        repeat(2) { bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        Host.run(50)
        val form = all.first { it is EditText } as EditText
        assertTrue(form.isShown)
        form.setText("Too quiet")
        all.first { it is Button && it.text == app.getString(android.R.string.ok) }.performClick()
        // The OK press starts a chooser wrapping a mailto intent. Its subject is the configured
        // subject, then " - ", then the app name, and its text is the typed feedback.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:" + app.getString(R.string.new_rate_email_address), mail.dataString)
        assertEquals(app.getString(R.string.new_rate_email_subject) + " - " + app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Too quiet", mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun adaptiveSizeFollowsTheWidthBandsCappedByTheScreenHeight() {
        val heights = listOf("w360dp-h1000dp", "w480dp-h1000dp", "w600dp-h1000dp", "w640dp-h1000dp", "w700dp-h1000dp",
                "w1000dp-h1000dp", "w700dp-h400dp", "w320dp-h300dp").map {
            RuntimeEnvironment.setQualifiers(it)
            launch().adsController.getAdaptiveSize().height
        }
        // In the first six cases the 1000dp height plays no part. The last two show the cap: 700dp
        // wide gives 87 at 1000dp high but 60 at 400dp.
        assertEquals(listOf(56, 68, 77, 81, 87, 90, 60, 50), heights)
    }

    @Test
    fun nativeAdsNeverTakeTheLastRowWhateverTheListSize() {
        offline()
        val positions = listOf(3, 4, 10).map { n ->
            cacheFeed(feed(*Array(n) { item("s$it", "Poems") }))
            launchAndList()
            waitForNativeAds()
            adPositions()
        }
        // Three articles get no ad, because one at 2 would have only a single article after it.
        // Four articles get one ad at 2, and ten get four ads at every third index.
        assertEquals(listOf(listOf(), listOf(2), listOf(2, 5, 8, 11)), positions)
    }

    @Test
    fun adsShowAfterTheShippedDeadlineButNotForAPremiumUser() {
        launch()
        assertFalse(activity.isBeforeDeadline())
        // commit writes synchronously, so the next launch reads the premium flag.
        prefs().edit().putBoolean(activity.premiumForeverKey, true).commit()
        launch()
        assertTrue(activity.isBeforeDeadline())
        // Host.run(1000) gives any ad loading time to happen before the checks that none was
        // created.
        Host.run(1000)
        assertNull(activity.adsController.bannerAd)
        assertFalse(activity.adsController.isInterstitialCreated())
    }
}
