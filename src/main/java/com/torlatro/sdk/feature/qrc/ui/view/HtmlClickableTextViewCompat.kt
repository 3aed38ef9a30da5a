/*
 * Shows a spannable text with working clickable spans by stacking TextViews vertically in this
 * LinearLayout. Each setSpannableHtml call clears old children and then chooses a layout. Normally
 * it uses one TextView with LinkMovementMethod. While touch exploration is on, it splits the text
 * with toParts so each link can get its own focusable, clickable view. Every TextView comes from
 * inflateTextView, which applies the appearance stored by setTextAppearance, so that setter must
 * run before setSpannableHtml to take effect.
 */
package com.torlatro.sdk.feature.qrc.ui.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.UpdateAppearance
import android.util.AttributeSet
import android.view.accessibility.AccessibilityManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

internal class HtmlClickableTextViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    private sealed class Part {
        class Text(val value: String) : Part()
        class SpanClickable(val value: String, val span: ClickableSpanWrapper) : Part()
    }

    private var textAppearance: Int? = null

    init {
        orientation = VERTICAL
    }

    private fun inflateDefaultLayout(input: Spannable) {
        val view = inflateTextView()
        view.text = input
        addView(view)
    }

    /**
     * With no clickable spans the default layout is used. With exactly one, the whole text becomes
     * a single view whose click fires that span. With two or more, each part gets its own
     * TextView.
     */
    private fun inflateTalkBackLayout(input: Spannable) {
        val parts = input.toParts()

        val spans = parts.filterIsInstance<Part.SpanClickable>()
        if (spans.isEmpty()) {
            inflateDefaultLayout(input)
            return
        }
        if (spans.size == 1) {
            val view = inflateTextView()
            view.text = input
            view.setOnClickListener { spans.first().span.span.onClick(it) }
            addView(view)
            return
        }

        parts.forEach { part ->
            val view = inflateTextView()
            when (part) {
                is Part.SpanClickable -> {
                    view.setOnClickListener { part.span.span.onClick(it) }

                    // The unwrapped ClickableSpan is set over the whole part, so the link keeps
                    // its drawn style and stays tappable through LinkMovementMethod.
                    val text = SpannableStringBuilder(part.value)
                    text.setSpan(part.span.span, 0, part.value.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
                    view.text = text
                }
                is Part.Text -> {
                    view.text = part.value
                    // Blank parts, such as the empty text after a final span, are kept out of the
                    // accessibility tree.
                    if (part.value.isBlank()) {
                        view.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    }
                }
            }

            addView(view)
        }
    }

    private fun inflateTextView(): TextView {
        return TextView(context).also {
            it.movementMethod = LinkMovementMethod.getInstance()
            textAppearance?.let { resId -> TextViewCompat.setTextAppearance(it, resId) }
        }
    }

    /**
     * True only when accessibility and touch exploration are both on; a missing
     * AccessibilityManager counts as off.
     */
    private fun isTalkBackEnabled(context: Context): Boolean {
        val am = ContextCompat.getSystemService(context, AccessibilityManager::class.java)
        return am?.run { isEnabled && isTouchExplorationEnabled } ?: false
    }

    /**
     * Takes the clickable spans in the order getSpans returns them and emits alternating Text and
     * SpanClickable parts, ending with the remaining text. Example: "Read terms and privacy" with
     * spans at 5..10 and 15..22 gives Text("Read "), SpanClickable("terms"), Text(" and "),
     * SpanClickable("privacy"), Text("").
     */
    private fun Spannable.toParts(): List<Part> {
        val parts = mutableListOf<Part>()
        var currentIndex = 0
        getSpans(0, length, ClickableSpan::class.java).forEach { span ->
            val spanStart = getSpanStart(span)
            val spanEnd = getSpanEnd(span)

            var value = subSequence(currentIndex, spanStart).toString()

            /**
             * We're expecting only single line for Text and SpanClickable
             */
            value.indexOf("\n").let { if (it != -1) value = value.substring(0, it) }

            parts.add(Part.Text(value))
            parts.add(Part.SpanClickable(subSequence(spanStart, spanEnd).toString(),
                ClickableSpanWrapper(span)))

            currentIndex = spanEnd
        }

        parts.add(Part.Text(subSequence(currentIndex, length).toString()))

        return parts
    }

    fun setSpannableHtml(input: Spannable) {
        this.removeAllViews()

        if (isTalkBackEnabled(context)) inflateTalkBackLayout(input) else inflateDefaultLayout(input)
    }

    fun setTextAppearance(@StyleRes resId: Int) {
        textAppearance = resId
    }

    /**
     * Holds the ClickableSpan for a part and draws like it by delegating updateDrawState.
     */
    internal class ClickableSpanWrapper(val span: ClickableSpan) : CharacterStyle(),
        UpdateAppearance {
        override fun updateDrawState(tp: TextPaint) {
            span.updateDrawState(tp)
        }
    }

}
