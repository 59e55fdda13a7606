// Stand-in for the ads SDK's interstitial ad: loading needs no network, showing opens a full-screen placeholder.
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

class InterstitialAd(private val context: Context) {
    // The loaded ad; e0() is true until it has been shown once.
    class Ad {
        internal var ready = true
        fun e0() = ready
    }

    class State {
        @JvmField var e: Ad? = null
    }

    @JvmField val a_4 = State()
    var adUnitId: String? = null
        private set
    private var adListener: AdListener? = null

    fun setAdUnitId(adUnitId: String) {
        // It can be set twice here; the SDK throws IllegalStateException on a second set.
        this.adUnitId = adUnitId
    }

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    // Loads the ad.
    fun loadAd(request: AdRequest) {
        // This goes ahead with no ad unit id set; the SDK throws IllegalStateException then.
        Handler(Looper.getMainLooper()).post {
            a_4.e = Ad()
            adListener?.onAdLoaded()
        }
    }

    // Shows the loaded ad once; does nothing when none is ready.
    fun show() {
        val ad = a_4.e
        if (ad == null || !ad.ready) return
        ad.ready = false
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val layout = FrameLayout(context)
        layout.setBackgroundColor(Color.rgb(38, 50, 56))
        val label = TextView(context)
        label.text = "Interstitial ad"
        label.textSize = 28f
        label.setTextColor(Color.BLACK)
        label.setBackgroundColor(Color.rgb(255, 193, 7))
        label.setPadding(48, 48, 48, 48)
        layout.addView(label, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        val close = Button(context)
        close.text = "Close"
        close.setOnClickListener { dialog.dismiss() }
        layout.addView(close, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        dialog.setContentView(layout)
        dialog.setOnDismissListener { adListener?.onAdClosed() }
        dialog.show()
        adListener?.onAdOpened()
    }
}
