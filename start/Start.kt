/*
 * Launches the app once as a JUnit test and prints one line per list row: ad rows are marked [ad],
 * other rows show title, categories and any new or premium badge. It then draws the window into a
 * PNG. main runs that test through JUnitCore and exits with 0 on success and 1 otherwise.
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.kids.free.audiobook.audiostrashilkislushat.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric, prints each row of the list and writes the screen to
 * target/screen.png. Run: mvn -q test-compile exec:java [-Dfeed.dir=<folder with rss.xml>]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @Test
    fun start() {
        val activity = Host.launch().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        Host.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // Two more seconds of looper and real time pass before the rows are read.
        Host.run(2000)
        for (position in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(position)
            // A row has a view holder only after the scroll's layout pass has bound it.
            Host.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
            val row = list.findViewHolderForAdapterPosition(position)!!.itemView
            val text = { id: Int -> row.findViewById<TextView>(id).text }
            val shown = { id: Int -> row.findViewById<View>(id).visibility == View.VISIBLE }
            // Only ad rows have an ad_headline view, which tells them apart.
            println(if (row.findViewById<View>(R.id.ad_headline) != null) "$position  [ad] ${text(R.id.ad_headline)}"
                    else "$position  ${text(R.id.title)} | ${text(R.id.categories)}" +
                    (if (shown(R.id.image_new_badge)) " [new]" else "") + (if (shown(R.id.image_premium)) " [premium]" else ""))
        }
        list.scrollToPosition(0)
        Host.waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        val screen = activity.window.decorView
        // In NATIVE graphics mode drawing gives real pixels; the size follows the configured 411
        // by 891 dp screen.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target folder must already exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
    }
}

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
