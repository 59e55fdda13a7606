// Replacement for the rating dialog library (RatingDialog, its Builder and form listener), own code
// written from its caller. The served 2.0.0 takes its texts only as resource ids where the caller hands
// strings, and 1.0.8 is built on the support library that came before AndroidX.
package com.codemybrainsout.ratingdialog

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
 * Shows when the session count reaches [Builder.session] (each show call is one session; the count
 * starts again once it shows). "Never" ([Builder.negativeText]) stops it for good. A rating of at
 * least [Builder.threshold] opens the store page; a lower one turns the dialog into the feedback
 * form, whose submit hands the text to [Builder.ratingDialogFormListener].
 */
class RatingDialog(context: Context, private val builder: Builder) : AppCompatDialog(context) {

    class Builder(var context: Context) {
        var threshold = 3f
        var title: String? = null
        var positiveText: String? = null
        var negativeText: String? = null
        var formTitle: String? = null
        var submitText: String? = null
        var cancelText: String? = null
        var feedbackFormHint: String? = null
        var ratingBarColor = 0
        var ratingBarBackgroundColor = 0
        var ratingDialogFormListener: RatingDialogFormListener? = null
        var session = 1

        interface RatingDialogFormListener {
            fun onFormSubmitted(feedback: String)
        }
    }

    private val prefs = context.getSharedPreferences("rating_dialog", Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = context
        val rating = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val form = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        val feedback = EditText(ctx).apply { hint = builder.feedbackFormHint; minLines = 3 }
        val bar = RatingBar(ctx).apply {
            numStars = 5
            stepSize = 1f
            if (builder.ratingBarColor != 0) progressTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, builder.ratingBarColor))
            if (builder.ratingBarBackgroundColor != 0) progressBackgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, builder.ratingBarBackgroundColor))
            setOnRatingBarChangeListener { _, stars, fromUser ->
                if (!fromUser) return@setOnRatingBarChangeListener
                if (stars >= builder.threshold) {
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
        rating.addView(TextView(ctx).apply { text = builder.title })
        rating.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        rating.addView(buttons(builder.negativeText to { setNever(); dismiss() }, builder.positiveText to { dismiss() }))
        form.addView(TextView(ctx).apply { text = builder.formTitle })
        form.addView(feedback)
        form.addView(buttons(builder.cancelText to { dismiss() }, builder.submitText to {
            val text = feedback.text.toString().trim()
            if (text.isNotEmpty()) {
                setNever()
                dismiss()
                builder.ratingDialogFormListener?.onFormSubmitted(text)
            }
        }))
        // The dialog is built in code from plain views, unlike the library, which inflates its own
        // layout with an icon.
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
        if (count < builder.session) {
            prefs.edit().putInt("session_count", count).apply()
            return
        }
        prefs.edit().putInt("session_count", 0).apply()
        super.show()
    }
}
