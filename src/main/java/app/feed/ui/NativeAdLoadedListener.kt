/*
 * Gathers native ads as the loader delivers them and hands them to MainActivity for insertion once
 * the requested count is reached.
 */
package app.feed.ui

import android.util.Log
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.kids.free.audiobook.audiostrashilkislushat.R

/**
 * Collects the native ads in AdManager.nativeAds. When the last of the requested ads
 * (native_ads_number) arrives, they are inserted into the list once.
 */
class NativeAdLoadedListener(val adManager: AdManager) : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
        adManager.apply {
            nativeAds.add(ad)
            Log.d("ZDNPLX_ADS", "Native ad loaded, nativeAds.size=${nativeAds.size}")
            // The check is equality, not "at least". It holds on exactly one arrival, and if fewer
            // ads than native_ads_number arrive, insertNativeAds is never called.
            if (nativeAds.size == mainActivity.resources.getInteger(R.integer.native_ads_number)) {
                mainActivity.insertNativeAds()
            }
        }
    }
}
