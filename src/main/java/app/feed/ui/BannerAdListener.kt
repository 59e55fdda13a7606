/*
 * Writes one log line for each banner load outcome, with the error code on failure, and changes no
 * state.
 */
package app.feed.ui

import android.util.Log
import com.google.android.gms.ads.AdListener

/**
 * Logs the banner's load events.
 */
class BannerAdListener(val adManager: AdManager) : AdListener() {
    override fun onAdLoaded() {
        Log.d("ZDNPLX_ADS", "Banner ad loaded")
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        Log.d("ZDNPLX_ADS", "Banner ad failed to load, errorCode=$errorCode")
    }
}
