// Stand-in for the ads SDK's inner native-ad loader classes: serves placeholder native ads without network.
package b.f.b.a.e.a

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd

// Shared SDK instance that the callers name.
class sk2 {
    @JvmField val b_4 = Any()

    companion object {
        @JvmField val j = sk2()
    }
}

// The mediation adapter creator that the loader builder is made with.
class jb

// Wraps the listener that receives each native ad.
class i5(val listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener)

// Wraps the listener told when the native ads have loaded.
class oj2(val listener: AdListener)

// Wraps the native ad options.
class q2(val options: com.google.android.gms.ads.formats.NativeAdOptions)

// Turns a request into the form the loader takes; the stand-in needs no conversion.
object sj2 {
    fun a(context: Context, request: AdRequest.Params) = request
}

// Makes the native loader builder for an ad unit.
class ok2(client: Any?, val context: Context, val adUnitId: String, adapterCreator: jb) {
    fun b(context: Context, flag: Boolean) = al2(context)
}

// The native loader builder; n3() builds it into the loader, which is the same object here.
class al2(private val context: Context) {
    private var adLoadedListener: i5? = null
    private var adListener: oj2? = null
    var options: q2? = null
        private set

    fun a2(listener: i5) {
        adLoadedListener = listener
    }

    fun X1(listener: oj2) {
        adListener = listener
    }

    fun w3(options: q2) {
        this.options = options
    }

    fun n3() = this

    // Loads count native ads: each goes to the native ad listener in turn, then the ad listener
    // hears that loading is done.
    fun k4(request: AdRequest.Params, count: Int) {
        val handler = Handler(Looper.getMainLooper())
        for (n in 1..count) {
            handler.post { adLoadedListener?.listener?.onUnifiedNativeAdLoaded(placeholder(n)) }
        }
        handler.post { adListener?.listener?.onAdLoaded() }
    }

    private fun placeholder(n: Int): UnifiedNativeAd {
        val icon = GradientDrawable()
        icon.setColor(Color.rgb(255, 193, 7))
        val side = Math.round(40 * context.resources.displayMetrics.density)
        icon.setSize(side, side)
        return UnifiedNativeAd("Native ad $n", "Placeholder ad", "Open", UnifiedNativeAd.Image(icon))
    }
}
