/*
 * Sets up every ad format on the AdManager it is given: it starts the Mobile Ads SDK, builds one
 * shared AdRequest into adManager.adRequest and, unless mainActivity.isBeforeDeadline() returns
 * true, creates the banner, the interstitial and the native ad loader. Each ad object is stored in
 * a lateinit field of the AdManager and gets a listener that holds the same AdManager. When the
 * deadline check returns true, those fields stay uninitialized, which is why AdManager offers
 * bannerAd and isInterstitialCreated() for callers to check first. Native ads use a separate
 * request, and a loader that fails to build ends run() before that request is sent.
 */
package app.feed.ui

import android.os.RemoteException
import android.widget.RelativeLayout
import b.f.b.a.e.a.al2
import b.f.b.a.e.a.i5
import b.f.b.a.e.a.jb
import b.f.b.a.e.a.oj2
import b.f.b.a.e.a.ok2
import b.f.b.a.e.a.q2
import b.f.b.a.e.a.sj2
import b.f.b.a.e.a.sk2
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAdOptions
import com.kids.free.audiobook.audiostrashilkislushat.R

/**
 * Fills the fields of loader when run() is called. Because run() adds the banner to ad_holder, it
 * has to run on the thread that owns the activity's views.
 */
class AdLoadTask(val loader: AdManager) : Runnable {
    override fun run() {
        loader.apply {
            // The SDK is started with AdsInitListener as its callback, and the loads below are
            // issued straight after this call without waiting for it.
            MobileAds.initialize(mainActivity, AdsInitListener)

            val builder = AdRequest.Builder()
            // Requests from the listed test device ids get test ads. The first id is written
            // inline and the others come from string resources.
            builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            builder.addTestDevice(mainActivity.getString(R.string.test_device_huawei))
            builder.addTestDevice(mainActivity.getString(R.string.test_device_huawei2))
            builder.addTestDevice(mainActivity.getString(R.string.test_device_galaxy_s6))
            builder.addTestDevice(mainActivity.getString(R.string.test_huawei_p40_light_e))
            // Create an ad request
            adRequest = builder.build()

            // The banner, the interstitial and adLoader are only created inside this block, so
            // when it is skipped, reading those lateinit fields directly throws.
            if (mainActivity.isBeforeDeadline() == false) {
                // Banner ads initialisation
                admobBanner = AdView(mainActivity)
                // The banner is attached before its size is chosen, because getAdaptiveSize()
                // reads the width of ad_holder and falls back to the screen width while that width
                // is 0.
                mainActivity.findViewById<RelativeLayout>(R.id.ad_holder).addView(admobBanner)
                admobBanner.setAdUnitId(mainActivity.getString(R.string.banner_ad_unit_id))
                // The size has to be set before loadAd below, since an AdView cannot load without
                // one.
                admobBanner.setAdSize(getAdaptiveSize())
                // The listener receives the AdManager, because this inside apply is loader, not
                // the task.
                admobBanner.setAdListener(BannerAdListener(this))
                // Start loading the ad in the background.
                admobBanner.loadAd(adRequest)
                // Interstitial ad initialisation
                admobInterstitial = InterstitialAd(mainActivity)
                // The interstitial reuses the banner's adRequest, with the same test devices.
                admobInterstitial.setAdUnitId(mainActivity.getString(R.string.interstitial_ad_unit_id))
                admobInterstitial.setAdListener(InterstitialAdListener(this))
                // Start loading the ad in the background.
                admobInterstitial.loadAd(adRequest)
                // Native ad initialisation
                val nativeAdUnitId = mainActivity.getString(R.string.native_ad_unit_id)
                b.f.b.a.a.x.a.i(mainActivity, "context cannot be null")
                // The cast throws ClassCastException if the built object is not al2.
                val loaderBuilder = ok2(sk2.j.b_4, mainActivity, nativeAdUnitId, jb()).b(mainActivity, false) as al2
                // Each loader setup step catches RemoteException on its own, so a failing step is
                // logged and the rest still run. Without a built loader no native ads are requested.
                try {
                    loaderBuilder.a2(i5(NativeAdLoadedListener(this)))
                } catch (e: RemoteException) {
                    b.f.b.a.a.x.a.l2("Failed to add google native ad listener", e)
                }
                try {
                    // AdLoaderListener receives the same AdManager as the other listeners.
                    loaderBuilder.X1(oj2(AdLoaderListener(this)))
                } catch (e: RemoteException) {
                    b.f.b.a.a.x.a.l2("Failed to set AdListener.", e)
                }
                val optionsBuilder = NativeAdOptions.Builder()
                optionsBuilder.e = 2
                val nativeAdOptions = optionsBuilder.build()
                try {
                    loaderBuilder.w3(q2(nativeAdOptions))
                } catch (e: RemoteException) {
                    b.f.b.a.a.x.a.l2("Failed to specify native ad options", e)
                }
                // If n3() throws, builtLoader becomes null.
                val builtLoader: AdLoader? = try {
                    AdLoader(mainActivity, loaderBuilder.n3())
                } catch (e: RemoteException) {
                    b.f.b.a.a.x.a.h2("Failed to build AdLoader.", e)
                    null
                }
                // This return leaves run() itself, because apply is inline, so the native request
                // below is skipped and adLoader stays uninitialized.
                adLoader = builtLoader ?: return

                // Load the native ads
                if (mainActivity.isBeforeDeadline() == false) {
                    // This request adds only three of the resource test ids, not the inline id or
                    // test_huawei_p40_light_e.
                    val nativeRequestBuilder = AdRequest.Builder()
                    nativeRequestBuilder.addTestDevice(mainActivity.getString(R.string.test_device_huawei))
                    nativeRequestBuilder.addTestDevice(mainActivity.getString(R.string.test_device_huawei2))
                    nativeRequestBuilder.addTestDevice(mainActivity.getString(R.string.test_device_galaxy_s6))
                    val nativeAdRequest = nativeRequestBuilder.build()
                    // The integer resource sets how many native ads this single load call asks
                    // for.
                    val nativeAdsNumber = mainActivity.resources.getInteger(R.integer.native_ads_number)
                    val requestParcel = nativeAdRequest.a
                    try {
                        // A RemoteException here is only logged, and nothing in this task retries
                        // the load.
                        adLoader.b.k4(sj2.a(adLoader.a, requestParcel), nativeAdsNumber)
                    } catch (e: RemoteException) {
                        b.f.b.a.a.x.a.h2("Failed to load ads.", e)
                    }
                }
            }
        }
    }
}
