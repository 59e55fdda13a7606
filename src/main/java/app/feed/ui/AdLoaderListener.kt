/*
 * Only logs the native ad loader's outcome: onAdLoaded reports how many ads nativeAds holds at
 * that moment, and a failure logs its error code.
 */
package app.feed.ui

import android.util.Log
import com.google.android.gms.ads.AdListener

/**
 * Logs the native ad loader's events. The ads themselves arrive through NativeAdLoadedListener.
 */
class AdLoaderListener(val adManager: AdManager) : AdListener() {
    override fun onAdLoaded() {
        Log.d("ZDNPLX_ADS", "Native ads loaded: ${adManager.nativeAds.size}")
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        Log.d("ZDNPLX_ADS", "Native ads failed to load, errorCode=$errorCode")
    }
}
