/*
 * Specialises the shared MainActivity for this build. initAdsSdk starts MobileAds with
 * AdsInitListener, and every onResume asks BillingStandIn which products are owned.
 */
package com.prof.rssparser.sample.kotlin

import app.feed.ui.AdsInitListener
import billing.BillingStandIn
import com.google.android.gms.ads.MobileAds
import com.kotlin.trivialdrive.PurchaseActivity

/**
 * The launcher of this store's build: it starts the ads SDK and, each time it resumes, reports
 * which premium products the store's billing says are owned.
 */
class MainActivity : app.feed.ui.MainActivity() {

    override fun initAdsSdk() {
        MobileAds.initialize(this, AdsInitListener)
    }

    override fun onResume() {
        // super.onResume runs first. Both flags are then written on every resume, so a product
        // that is no longer owned is saved as false.
        super.onResume()
        val owned = BillingStandIn.queryOwned()
        savePremiumStatus(premiumForeverKey, owned.contains(PurchaseActivity.SKU_PREMIUM_FOREVER))
        savePremiumStatus(premiumSubscriptionKey, owned.contains(PurchaseActivity.SKU_PREMIUM_SUBSCRIPTION))
    }
}
