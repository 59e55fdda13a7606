// Stand-in for the ads SDK's ad size: a width and height in dp.
package b.f.b.a.a

import android.content.Context

class f_2(val width: Int, val height: Int) {
    // Set by the caller for an anchored adaptive size; the stand-in draws every size alike.
    @JvmField var d = false

    // Height in pixels for the context's screen density.
    fun a(context: Context): Int = Math.round(height * context.resources.displayMetrics.density)

    companion object {
        @JvmField val g = f_2(468, 60)
        // The standard 320x50 banner, the fallback size.
        @JvmField val o = f_2(320, 50)
    }
}
