// Stand-in for the ads SDK's initialisation callback.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    /**
     * This takes no InitializationStatus argument, unlike the SDK's callback.
     */
    fun onInitializationComplete()
}
