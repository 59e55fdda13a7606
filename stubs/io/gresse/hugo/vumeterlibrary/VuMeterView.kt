// Stand-in for the VU meter library's view: a few solid bars.
package io.gresse.hugo.vumeterlibrary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class VuMeterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint().apply { color = Color.rgb(0x2E, 0x7D, 0x32) }
    /**
     * These levels are fixed and never animate, unlike the library's view, which animates its
     * bars.
     */
    private val levels = floatArrayOf(0.6f, 1f, 0.4f)

    override fun onDraw(canvas: Canvas) {
        val slot = width.toFloat() / levels.size
        levels.forEachIndexed { i, level ->
            canvas.drawRect(i * slot + slot * 0.15f, height * (1 - level), (i + 1) * slot - slot * 0.15f, height.toFloat(), paint)
        }
    }
}
