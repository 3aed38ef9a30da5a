/*
 * Shows a section header as a text view whose minimum height and text appearance come from its
 * type. Construction then sets fixed side padding, the default foreground color, vertical
 * centering and the accessibility heading flag.
 */
package com.zalsavel.ui.components.sectionheader

import sectionheaderconfig.SectionHeaderAttributes
import sectionheaderconfig.SectionHeaderType
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import uiresources.R

/**
 * Section header component for displaying section headers
 * */
class OttoSectionHeaderComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private lateinit var componentAttributes: SectionHeaderAttributes

    var sectionHeaderType = SectionHeaderType.DEFAULT
        set(value) {
            // Only DEFAULT and SMALL change height and appearance; any other value is stored and
            // the previous ones stay in place.
            when (value) {
                SectionHeaderType.DEFAULT -> {
                    minimumHeight = resources.getDimensionPixelSize(R.dimen.okd_px_72)
                    TextViewCompat.setTextAppearance(this, R.style.okc_section_header_default)
                }
                SectionHeaderType.SMALL -> {
                    minimumHeight = resources.getDimensionPixelSize(R.dimen.okd_px_40)
                    TextViewCompat.setTextAppearance(this, R.style.okc_section_header_small)
                }
                else -> {}
            }
            field = value
        }

    init {
        readAttributes(attrs)
        applyAttributes()
    }

    private fun readAttributes(attrs: AttributeSet?) {
        val obtainedAttributes = context.obtainStyledAttributes(attrs, R.styleable.section_header)
        componentAttributes = SectionHeaderAttributes(obtainedAttributes)
    }

    private fun applyAttributes() {
        sectionHeaderType = componentAttributes.type
        // Runs after the type is applied, so this padding and color are set after the text
        // appearance. Setting sectionHeaderType later applies an appearance again on top of them.
        applyDefaultStyle()
        setHeadingAccessibility()
    }

    private fun setHeadingAccessibility() {
        setAccessibilityHeading(true)
    }

    private fun applyDefaultStyle() {
        val sidePadding = resources.getDimensionPixelSize(R.dimen.okd_px_16)
        // Vertical padding is zero, so the minimumHeight chosen by the type sets the header's
        // height.
        setPadding(sidePadding, 0, sidePadding, 0)
        setTextColor(ResourcesCompat.getColor(resources, R.color.okc_foreground_default, context.theme))
        gravity = Gravity.CENTER_VERTICAL
    }

}
