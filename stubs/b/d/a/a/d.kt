// Stand-in for the ads SDK's initialisation: nothing to set up, so it only reports completion on the main thread.
package b.d.a.a

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

fun d(context: Context, listener: OnInitializationCompleteListener) {
    Handler(Looper.getMainLooper()).post { listener.onInitializationComplete() }
}
