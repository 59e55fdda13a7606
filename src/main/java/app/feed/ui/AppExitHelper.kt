/*
 * Ends the app by killing the process it runs in.
 */
package app.feed.ui

import android.os.Process

/**
 * Leaves the app: its process ends, and with it the player and the activity.
 */
object AppExitHelper {
    fun exitApp() {
        Process.killProcess(Process.myPid())
    }
}
