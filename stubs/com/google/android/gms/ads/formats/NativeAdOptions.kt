// Stand-in for the ads SDK's native ad options and their builder.
package com.google.android.gms.ads.formats

class NativeAdOptions(@JvmField val e: Int) {
    class Builder {
        @JvmField var e = 0

        fun build() = NativeAdOptions(e)
    }
}
