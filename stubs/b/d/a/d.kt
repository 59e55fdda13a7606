// Replacement for the rating dialog library (builder d.a, form listener d.a.a_2), own code written
// from its caller. The served library takes its texts only as resource ids, the caller hands strings.
package b.d.a

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat

/**
 * Shows when the session count reaches [a.o] (each show call is one session; the count starts
 * again once it shows). "Never" ([a.d]) stops it for good. A rating of at least [a.p] opens the
 * store page; a lower one turns the dialog into the feedback form, whose submit hands the text to [a.n].
 */
class d(context: Context, private val builder: a) : AppCompatDialog(context) {

    class a(var a_4: Context) {
        var p = 3f
        var b_4: String? = null
        var c: String? = null
        var d: String? = null
        var f: String? = null
        var g: String? = null
        var h: String? = null
        var i: String? = null
        var j = 0
        var k = 0
        var n: a_2? = null
        var o = 1

        interface a_2 {
            fun a(string: String)
        }
    }

    private val prefs = context.getSharedPreferences("rating_dialog", Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = context
        val rating = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val form = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        val feedback = EditText(ctx).apply { hint = builder.i; minLines = 3 }
        val bar = RatingBar(ctx).apply {
            numStars = 5
            stepSize = 1f
            if (builder.j != 0) progressTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, builder.j))
            if (builder.k != 0) progressBackgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, builder.k))
            setOnRatingBarChangeListener { _, stars, fromUser ->
                if (!fromUser) return@setOnRatingBarChangeListener
                if (stars >= builder.p) {
                    setNever()
                    dismiss()
                    try {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.packageName)))
                    } catch (e: ActivityNotFoundException) {
                    }
                } else {
                    rating.visibility = View.GONE
                    form.visibility = View.VISIBLE
                }
            }
        }
        rating.addView(TextView(ctx).apply { text = builder.b_4 })
        rating.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        rating.addView(buttons(builder.d to { setNever(); dismiss() }, builder.c to { dismiss() }))
        form.addView(TextView(ctx).apply { text = builder.f })
        form.addView(feedback)
        form.addView(buttons(builder.h to { dismiss() }, builder.g to {
            val text = feedback.text.toString().trim()
            if (text.isNotEmpty()) {
                setNever()
                dismiss()
                builder.n?.a(text)
            }
        }))
        setContentView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(rating)
            addView(form)
        })
    }

    private fun buttons(vararg items: Pair<String?, () -> Unit>) = LinearLayout(context).apply {
        items.forEach { (label, action) -> addView(Button(context).apply { text = label; setOnClickListener { action() } }) }
    }

    private fun setNever() = prefs.edit().putBoolean("never", true).apply()

    override fun show() {
        if (prefs.getBoolean("never", false)) return
        val count = prefs.getInt("session_count", 0) + 1
        if (count < builder.o) {
            prefs.edit().putInt("session_count", count).apply()
            return
        }
        prefs.edit().putInt("session_count", 0).apply()
        super.show()
    }
}
