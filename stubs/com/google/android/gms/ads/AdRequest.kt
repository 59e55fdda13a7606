// Stand-in for the ads SDK's ad request and its builder.
package com.google.android.gms.ads

class AdRequest(@JvmField val a: Params) {
    // The request's data: d holds the test device ids.
    class Params {
        @JvmField val d = mutableSetOf<String>()
    }

    class Builder {
        @JvmField val a = Params()

        fun addTestDevice(testDeviceId: String): Builder {
            this.a.d.add(testDeviceId)
            return this
        }

        fun build() = AdRequest(a)
    }
}
