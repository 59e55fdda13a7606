// Stand-in for the ads SDK's logging and argument-check helpers.
package b.f.b.a.a.x

import android.util.Log

object a {
    private const val TAG = "Ads"

    // Returns its argument, or throws with the message when it is null.
    fun <T> i(value: T?, message: String): T = value ?: throw NullPointerException(message)

    fun p2(message: String, e: Throwable) {
        Log.w(TAG, message, e)
    }

    fun l2(message: String, e: Throwable) {
        Log.w(TAG, message, e)
    }

    fun h2(message: String, e: Throwable) {
        Log.e(TAG, message, e)
    }
}
