// Stand-in for the ads SDK's native ad options and their builder (c.a).
package b.f.b.a.a.w

class c(@JvmField val e: Int) {
    class a {
        @JvmField var e = 0

        fun a() = c(e)
    }
}
