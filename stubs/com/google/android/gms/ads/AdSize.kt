// Stand-in for the ads SDK's ad size: a width and height in dp.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    // Set by the caller for an anchored adaptive size; the stand-in draws every size alike.
    @JvmField var d = false

    fun getHeightInPixels(context: Context): Int = Math.round(height * context.resources.displayMetrics.density)

    companion object {
        // The standard 320x50 banner, the fallback size.
        @JvmField val BANNER = AdSize(320, 50)
    }
}
