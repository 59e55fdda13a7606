// Stand-in for the ads SDK's banner view: loading draws a placeholder banner at the size set, without network.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

class AdView(context: Context) : TextView(context) {
    var adUnitId: String? = null
        private set
    var adSize: AdSize? = null
        private set
    private var adListener: AdListener? = null

    fun setAdUnitId(adUnitId: String) {
        // It can be set twice here; the SDK throws IllegalStateException on a second set.
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
        requestLayout()
    }

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    // Loads the ad: shows the placeholder and tells the listener.
    fun loadAd(request: AdRequest) {
        // This goes ahead with no ad size or unit id set; the SDK throws IllegalStateException
        // then.
        Handler(Looper.getMainLooper()).post {
            setBackgroundColor(Color.rgb(255, 193, 7))
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER
            text = "Banner ad"
            adListener?.onAdLoaded()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize
        if (size == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            val width = Math.round(size.width * resources.displayMetrics.density)
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size.getHeightInPixels(context), MeasureSpec.EXACTLY))
        }
    }
}
