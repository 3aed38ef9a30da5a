/*
 * Turns an HTML string into a Spannable whose links run registered callbacks instead of opening
 * URLs. Handlers are added by link key, then build swaps each parsed link for a colored,
 * underlined clickable span.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import androidx.core.text.HtmlCompat

internal class HtmlTextBuilder(
    private val text: String,
    private val color: Int
) {
    private val onClickMap = mutableMapOf<String, () -> Unit>()

    fun build(): Spannable {
        val builder = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val urlSpans = builder.getSpans(0, builder.length, URLSpan::class.java)
        val spannableStringBuilder = SpannableStringBuilder(builder)
        // Clearing drops every span from the parse, formatting included, so only links are
        // re-added below, at positions read from the original result.
        spannableStringBuilder.clearSpans()

        for (urlSpan in urlSpans) {
            // Keys match the href exactly; an unregistered one yields a no-op click.
            val urlClick = onClickMap[urlSpan.url] ?: {}
            val customUrlSpan = CustomUrlSpan(color, urlClick)

            spannableStringBuilder.setSpan(
                customUrlSpan,
                builder.getSpanStart(urlSpan),
                builder.getSpanEnd(urlSpan),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }

        return spannableStringBuilder
    }

    /**
     * A later registration for the same key replaces the earlier one, and only handlers added
     * before build are used.
     */
    fun onLinkClick(key: String, onClick: () -> Unit) = apply {
        onClickMap[key] = onClick
    }

    private class CustomUrlSpan(
        private val linkColor: Int,
        private val onClick: () -> Unit
    ) : ClickableSpan() {
        override fun onClick(widget: View) = onClick.invoke()

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = linkColor
        }
    }
}
