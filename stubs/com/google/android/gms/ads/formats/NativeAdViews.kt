// Stand-in for the ads SDK's native ad views: the container that holds an ad's asset views, and its media view.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class UnifiedNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null
    var priceView: View? = null
    var storeView: View? = null
    var starRatingView: View? = null
    var advertiserView: View? = null
    var ad: UnifiedNativeAd? = null
        private set

    fun setNativeAd(ad: UnifiedNativeAd) {
        // This only stores the ad; the SDK also registers the asset views for clicks and
        // impressions.
        this.ad = ad
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
