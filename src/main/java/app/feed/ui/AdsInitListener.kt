/*
 * A single shared listener that is handed to MobileAds.initialize; when initialisation completes
 * it only writes a log line.
 */
package app.feed.ui

import android.util.Log
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/**
 * Told when the ads SDK has finished initialising.
 */
object AdsInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete() {
        Log.d("ZDNPLX_ADS", "Ads SDK initialised")
    }
}
