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
import com.kids.free.audiobook.audiostrashilkislushat.R

/**
 * Builds the shared ad request. Unless isBeforeDeadline() is true, it also creates the banner,
 * interstitial and native ads on the AdManager.
 */
class AdLoadTask(val loader: AdManager) : Runnable {
    override fun run() {
        loader.apply {
            // Runs before any request is built, with AdsInitListener as the callback.
            b.d.a.a.d(mainActivity, AdsInitListener)

            val builder = b.f.b.a.a.e_2.a()
            builder.a.d.add("B3EEABB8EE11C2BE770B684D95219ECB")
            builder.a(mainActivity.getString(R.string.test_device_huawei))
            builder.a(mainActivity.getString(R.string.test_device_huawei2))
            builder.a(mainActivity.getString(R.string.test_device_galaxy_s6))
            builder.a(mainActivity.getString(R.string.test_huawei_p40_light_e))
            // Create an ad request
            adRequest = builder.b()

            if (mainActivity.isBeforeDeadline() == false) {
                // Banner ads initialisation
                admobBanner = b.f.b.a.a.h_2(mainActivity)
                // The banner is added to ad_holder before its size is set. getAdaptiveSize reads
                // ad_holder's width and uses the screen width while that width is still 0.
                mainActivity.findViewById<RelativeLayout>(R.id.ad_holder).addView(admobBanner)
                admobBanner.setAdUnitId(mainActivity.getString(R.string.banner_ad_unit_id))
                admobBanner.setAdSize(getAdaptiveSize())
                // The banner and the interstitial both load with the same adRequest that is stored
                // on AdManager.
                admobBanner.setAdListener(BannerAdListener(this))
                // Start loading the ad in the background.
                admobBanner.a(adRequest)
                // Interstitial ad initialisation
                admobInterstitial = b.f.b.a.a.m(mainActivity)
                admobInterstitial.c(mainActivity.getString(R.string.interstitial_ad_unit_id))
                admobInterstitial.b(InterstitialAdListener(this))
                // Start loading the ad in the background.
                admobInterstitial.a(adRequest)
                // Native ad initialisation
                val nativeAdUnitId = mainActivity.getString(R.string.native_ad_unit_id)
                b.f.b.a.a.x.a.i(mainActivity, "context cannot be null")
                val loaderBuilder = ok2(sk2.j.b_4, mainActivity, nativeAdUnitId, jb()).b(mainActivity, false) as al2
                // Each loader setup step catches RemoteException on its own, so a failing step is
                // logged and the rest still run. Without a built loader no native ads are requested.
                try {
                    loaderBuilder.a2(i5(NativeAdLoadedListener(this)))
                } catch (e: RemoteException) {
                    b.f.b.a.a.x.a.l2("Failed to add google native ad listener", e)
                }
                try {
                    loaderBuilder.X1(oj2(AdLoaderListener(this)))
                } catch (e: RemoteException) {
                    b.f.b.a.a.x.a.l2("Failed to set AdListener.", e)
                }
                val optionsBuilder = b.f.b.a.a.w.c.a()
                optionsBuilder.e = 2
                val nativeAdOptions = optionsBuilder.a()
                try {
                    loaderBuilder.w3(q2(nativeAdOptions))
                } catch (e: RemoteException) {
                    b.f.b.a.a.x.a.l2("Failed to specify native ad options", e)
                }
                val builtLoader: b.f.b.a.a.d? = try {
                    b.f.b.a.a.d(mainActivity, loaderBuilder.n3())
                } catch (e: RemoteException) {
                    b.f.b.a.a.x.a.h2("Failed to build AdLoader.", e)
                    null
                }
                adLoader = builtLoader ?: return

                // Load the native ads
                if (mainActivity.isBeforeDeadline() == false) {
                    // The native ads use a second request with its own list of ids; it does not
                    // reuse adRequest.
                    val adRequest2 = b.f.b.a.a.e_2.a()
                    adRequest2.a(mainActivity.getString(R.string.test_device_huawei))
                    adRequest2.a(mainActivity.getString(R.string.test_device_huawei2))
                    adRequest2.a(mainActivity.getString(R.string.test_device_galaxy_s6))
                    val adRequest2_inst = adRequest2.b()
                    // The number of native ads requested comes from the native_ads_number
                    // resource.
                    val nativeAdsNumber = mainActivity.resources.getInteger(R.integer.native_ads_number)
                    val requestParcel = adRequest2_inst.a
                    try {
                        adLoader.b.k4(sj2.a(adLoader.a, requestParcel), nativeAdsNumber)
                    } catch (e: RemoteException) {
                        b.f.b.a.a.x.a.h2("Failed to load ads.", e)
                    }
                }
            }
        }
    }
}
