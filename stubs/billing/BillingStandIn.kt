// Stand-in for the app store's billing service (billing is a service that is not rebuilt).
// It answers unpaid: nothing is owned and a purchase does not go through. Only a test's own call
// to setOwnedForTest marks a product owned.
package billing

import android.app.Activity
import androidx.annotation.VisibleForTesting

object BillingStandIn {
    private val owned = mutableSetOf<String>()

    /** The product ids the user owns. */
    fun queryOwned(): Set<String> = owned.toSet()

    /** Answers true only for a product that is already owned; any other purchase is refused. */
    fun purchase(activity: Activity, productId: String, onResult: (Boolean) -> Unit) {
        activity.runOnUiThread { onResult(productId in owned) }
    }

    @VisibleForTesting
    fun setOwnedForTest(productId: String, owned: Boolean) {
        if (owned) this.owned += productId else this.owned -= productId
    }
}
