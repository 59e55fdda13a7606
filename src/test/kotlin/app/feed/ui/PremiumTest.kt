/*
 * Checks how premium rows are locked and unlocked. A locked row shows a badge and opens
 * PurchaseActivity with a promo text, and the billing object refuses purchases. An owned product
 * found on resume is written to preferences, removes the ads and unlocks rows on the next launch.
 * BillingStandIn is a shared object, so each test resets the owned product afterwards.
 */
package app.feed.ui

import android.view.View
import android.widget.TextView
import billing.BillingStandIn
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.kids.free.audiobook.audiostrashilkislushat.R
import com.kotlin.trivialdrive.PurchaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import start.Host

class PremiumTest : AppTestBase() {

    @After
    fun resetBilling() = BillingStandIn.setOwnedForTest(PurchaseActivity.SKU_PREMIUM_FOREVER, false)

    private fun shown(v: View, id: Int) = v.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Robolectric records started activities instead of running them; this returns the intent the
     * tap started, or null if there was none.
     */
    private fun tapLockedRow() = row("The Golden Key").let { it.performClick(); shadowOf(app).nextStartedActivity }

    @Test
    fun aLockedRowShowsTheBadgeAndOpensThePromoInsteadOfPlaying() {
        launchAndList()
        val r = row("The Golden Key")
        assertEquals(listOf(true, false, false), listOf(R.id.image_premium, R.id.image_download, R.id.image_favorite).map { shown(r, it) })
        val intent = tapLockedRow()
        assertEquals(PurchaseActivity::class.java.name, intent.component!!.className)
        // The promo is one text with a bulleted line per point; blank lines are ignored.
        val bullets = intent.getStringExtra("PROMO_TEXT")!!.lines().filter { it.isNotEmpty() }
        assertEquals(4, bullets.size)
        assertTrue(bullets.all { it.startsWith(app.getString(R.string.bullet)) })
        assertTrue(ShadowLog.getLogsForTag(activity.TAG).any { it.msg == "onArticleLocked" })
        assertFalse(shown(activity.window.decorView, R.id.player_holder))
        assertFalse(activity.playerService.mediaPlayer.isPlaying)
    }

    @Test
    fun aPurchaseIsRefusedByTheBillingStandIn() {
        launchAndList()
        val intent = tapLockedRow()
        val purchase = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
        assertEquals(intent.getStringExtra("PROMO_TEXT"), purchase.findViewById<TextView>(R.id.purchase_promo).text.toString())
        for (id in listOf(R.id.button_premium_forever, R.id.button_premium_subscription)) {
            ShadowToast.reset()
            purchase.findViewById<View>(id).performClick()
            // Lets the posted result and its toast run.
            Host.run(50)
            assertEquals(app.getString(R.string.purchase_refused), ShadowToast.getTextOfLatestToast())
        }
        assertFalse(purchase.isFinishing)
        launchAndList()
        // Both reads default to true, so this passes only if both keys are stored as false.
        assertFalse(prefs().getBoolean(activity.premiumForeverKey, true) || prefs().getBoolean(activity.premiumSubscriptionKey, true))
        assertTrue(activity.isPremiumArticle(articles.first { it.title == "The Golden Key" }))
    }

    @Test
    fun ownedPremiumOnResumeRemovesTheAdsAndUnlocksRowsFromTheNextStart() {
        // Launched directly to keep the controller for pausing and resuming this same activity.
        val c = Host.launch()
        activity = c.get()
        Host.waitUntil { activity.adapter.articles.any { it is UnifiedNativeAd } }
        BillingStandIn.setOwnedForTest(PurchaseActivity.SKU_PREMIUM_FOREVER, true)
        // Passing through pause and resume makes the activity look at the billing state again.
        c.pause().resume()
        assertTrue(prefs().getBoolean(activity.premiumForeverKey, false))
        assertFalse(prefs().getBoolean(activity.premiumSubscriptionKey, true))
        assertFalse(activity.adapter.articles.any { it is UnifiedNativeAd })
        assertEquals(View.GONE, activity.adsController.bannerAd!!.visibility)
        // Rows are unlocked from the next start, so the activity is torn down and launched anew.
        c.pause().stop().destroy()
        launchAndList()
        val r = row("The Golden Key")
        assertEquals(listOf(false, true, true), listOf(R.id.image_premium, R.id.image_download, R.id.image_favorite).map { shown(r, it) })
        r.performClick()
        assertTrue(activity.isPlayerVisible)
    }

    @Test
    fun isPremiumArticleMatchesTheTagIgnoringCaseUnlessTheUserIsPremium() {
        offline()
        cacheFeed(feed(item("p1", "Premium"), item("p2", "PREMIUM"), item("poem", "Poems"), item("none", "")))
        val locked = { articles.map { activity.isPremiumArticle(it) } }
        launchAndList()
        assertEquals(listOf(true, true, false, false), locked())
        // commit writes synchronously, so the relaunch below reads the new value.
        prefs().edit().putBoolean(activity.premiumSubscriptionKey, true).commit()
        launchAndList()
        // The subscription key alone unlocks every tagged row.
        assertEquals(listOf(false, false, false, false), locked())
    }
}
