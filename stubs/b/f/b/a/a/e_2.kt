// Stand-in for the ads SDK's ad request and its builder (made by e_2.a()).
package b.f.b.a.a

class e_2(@JvmField val a: Params) {
    // The request's data: d holds the test device ids.
    class Params {
        @JvmField val d = mutableSetOf<String>()
    }

    class Builder {
        @JvmField val a = Params()

        fun a(testDeviceId: String): Builder {
            this.a.d.add(testDeviceId)
            return this
        }

        fun b() = e_2(a)
    }

    companion object {
        fun a() = Builder()
    }
}
