/*
 * Builds promo text from four string resources, each line starting with the bullet string and
 * ending in a newline. It then opens PurchaseActivity from the given context, passing that text in
 * the "PROMO_TEXT" extra.
 */
package app.feed.ui

import android.content.Context
import android.content.Intent

import com.kids.free.audiobook.audiostrashilkislushat.R
import com.kotlin.trivialdrive.PurchaseActivity

class PurchasePromo(val context: Context) {
    fun showPurchasePromo() {
        var promoText = context.getString(R.string.bullet) + context.getString(R.string.inapp_promo_premium) + "\n"
        promoText += context.getString(R.string.bullet) + context.getString(R.string.inapp_promo_no_ads_1) + "\n"
        promoText += context.getString(R.string.bullet) + context.getString(R.string.inapp_promo_unlocked_1) + "\n"
        promoText += context.getString(R.string.bullet) + context.getString(R.string.inapp_promo_updates_1) + "\n"


        val purchaseIntent = Intent(context, PurchaseActivity::class.java)
        // The receiving activity must read the text using this exact key.
        purchaseIntent.putExtra("PROMO_TEXT", promoText)
        context.startActivity(purchaseIntent)

    }
}
