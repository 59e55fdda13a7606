package app.feed.ui

import android.content.Context
import android.util.DisplayMetrics
import android.util.Log
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.kids.free.audiobook.audiostrashilkislushat.R

/**
 * Holds the ad objects that AdLoadTask creates. The lateinit fields stay uninitialised when
 * isBeforeDeadline() is true there, so check isInterstitialCreated() before using the
 * interstitial.
 */
class AdManager(val mainActivity: MainActivity) {
    // Banner ads declaration for adaptive banner
    lateinit var admobBanner: AdView
    val bannerAd get() = if (::admobBanner.isInitialized) admobBanner else null
    lateinit var admobInterstitial: InterstitialAd
    lateinit var adLoader: AdLoader
    lateinit var adRequest: AdRequest
    val nativeAds = mutableListOf<UnifiedNativeAd>()

    // Whether the interstitial ad has been created yet
    fun isInterstitialCreated() = ::admobInterstitial.isInitialized

    // define a banner ad size and returns it to the caller.
    fun getAdaptiveSize(): AdSize {
        var adWidth = 0
        // Determine the screen width (less decorations) to use for the ad width.
        val display = mainActivity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)


        // The width in dp is ad_holder's width if it has been laid out, otherwise the screen
        // width. For example, 1080 px at density 3.0 gives 360 dp.
        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        val adViewLayout = mainActivity.findViewById<RelativeLayout>(R.id.ad_holder)
        // Get the layout
        val adHolderWidth = adViewLayout.width.toFloat()
        // Use the ad holder width unless it is zero
        val adWidthPixels = if (adHolderWidth == 0f) widthPixels else adHolderWidth
        // Change to int
        adWidth = (adWidthPixels / density).toInt()
        Log.d("ZDNPLX_ADS", "adMob banner adWidth=$adWidth density=$density adWidthPixels=$adWidthPixels")

        // Anchored adaptive size for the current orientation
        val context: Context? = mainActivity
        // A value of -1 means the display metrics could not be read, and the size then falls back
        // to AdSize.BANNER.
        var deviceHeight = -1
        if (context != null) {
            val resources = (context.applicationContext ?: context).resources
            if (resources != null) {
                val displayMetrics = resources.displayMetrics
                if (displayMetrics != null) {
                    val configuration = resources.configuration
                    if (configuration != null) {
                        val orientation = configuration.orientation
                        // Both sides are the current orientation, so the device height is used
                        deviceHeight = if (orientation == orientation) {
                            Math.round(displayMetrics.heightPixels / displayMetrics.density)
                        } else {
                            Math.round(displayMetrics.widthPixels / displayMetrics.density)
                        }
                    }
                }
            }
        }

        // For example, with a width of 360 dp and a device height of 740 dp, maxHeight = min(90,
        // 111) = 90 and aspectHeight = round(360/320*50) = 56, so the height is 56 dp.
        val adSize = if (deviceHeight == -1) {
            AdSize.BANNER
        } else {
            // Cap the ad height at 15% of the device height and at 90dp
            val maxHeight = minOf(90, Math.round(deviceHeight * 0.15f))
            // Determine ad height using the ad unit aspect ratio.
            val aspectHeight = when {
                // Aspect ratio = 728 / 90
                adWidth > 655 -> Math.round(adWidth / 728f * 90f)
                // Widths between the ratio bands get fixed heights: 633–655 dp gives 81, and
                // 433–526 dp gives 68.
                adWidth > 632 -> 81
                // Aspect ratio = 468 / 60
                adWidth > 526 -> Math.round(adWidth / 468f * 60f)
                adWidth > 432 -> 68
                // Aspect ratio 320 / 50
                else -> Math.round(adWidth / 320f * 50f)
            }
            // Use the smaller of the two heights, but never less than 50dp
            val adHeight = maxOf(minOf(aspectHeight, maxHeight), 50)
            AdSize(adWidth, adHeight)
        }
        adSize.d = true
        return adSize
    }

}
