/*
 * Logs the interstitial's load events. When the ad closes, it lets the player's held track start
 * and asks for the next interstitial.
 */
package app.feed.ui

import android.util.Log
import com.google.android.gms.ads.AdListener

/**
 * ArticleClickListener sets suppressAutoStart before the interstitial shows, so the new track
 * is prepared but waits. When the ad closes the flag is cleared and the track starts: at once if
 * it is prepared, otherwise onPrepared starts it. The next interstitial then loads with the
 * stored adRequest.
 */
class InterstitialAdListener(val adManager: AdManager) : AdListener() {
    override fun onAdLoaded() {
        Log.d("ZDNPLX_ADS", "Interstitial ad loaded")
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        Log.d("ZDNPLX_ADS", "Interstitial ad failed to load, errorCode=$errorCode")
    }

    override fun onAdClosed() {
        Log.d("ZDNPLX_ADS", "Interstitial ad closed")
        adManager.apply {
            mainActivity.playerService.apply {
                suppressAutoStart = false
                // Calling start on a MediaPlayer that is not prepared throws
                // IllegalStateException, which is why isMediaPlayerReady is checked first.
                if (isMediaPlayerReady && !mediaPlayer.isPlaying) {
                    mediaPlayer.start()
                }
            }
            // Reloads straight away so that an ad can be ready for the next show.
            admobInterstitial.loadAd(adRequest)
        }
    }
}
