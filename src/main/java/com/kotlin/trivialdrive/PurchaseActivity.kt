/*
 * Shows the promo text passed in its intent and offers two premium products. Each button passes
 * its product id to BillingStandIn.purchase. A positive answer ends the activity with RESULT_OK; a
 * negative one shows a toast and leaves the screen open for another try.
 */
package com.kotlin.trivialdrive

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import billing.BillingStandIn
import com.kids.free.audiobook.audiostrashilkislushat.R

/**
 * Shows the promo text of the PROMO_TEXT extra and buys premium, once for good or as a
 * subscription, through the billing service. A purchase that does not go through is told.
 */
class PurchaseActivity : AppCompatActivity() {

    companion object {
        /**
         * The launcher MainActivity looks for these same ids among the owned products, so both
         * sides must keep the same strings.
         */
        const val SKU_PREMIUM_FOREVER = "premium_forever"
        const val SKU_PREMIUM_SUBSCRIPTION = "premium_subscription"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        // A missing extra yields null, which TextView shows as empty text.
        findViewById<TextView>(R.id.purchase_promo).text = intent.getStringExtra("PROMO_TEXT")
        findViewById<Button>(R.id.button_premium_forever).setOnClickListener { buy(SKU_PREMIUM_FOREVER) }
        findViewById<Button>(R.id.button_premium_subscription).setOnClickListener { buy(SKU_PREMIUM_SUBSCRIPTION) }
    }

    private fun buy(productId: String) {
        BillingStandIn.purchase(this, productId) { bought ->
            if (bought) {
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this, R.string.purchase_refused, Toast.LENGTH_LONG).show()
            }
        }
    }
}
