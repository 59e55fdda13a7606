// Stand-in for the ads SDK's native ad: the assets that the ad row shows.
package com.google.android.gms.ads.formats

import android.graphics.drawable.Drawable

class UnifiedNativeAd(
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val icon: Image?,
    val mediaContent: MediaContent? = null,
    val price: String? = null,
    val store: String? = null,
    val starRating: Double? = null,
    val advertiser: String? = null
) {
    class Image(val drawable: Drawable?)
    class MediaContent(val mainImage: Drawable?)

    interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
