/*
 * Reads the section header type from the TypedArray once, then recycles it. An unset attribute
 * gives DEFAULT, and a value past SMALL's ordinal throws ArrayIndexOutOfBoundsException, with the
 * recycle still run in finally.
 */
package sectionheaderconfig

import android.content.res.TypedArray
import uiresources.R

data class SectionHeaderAttributes(private val attrsTypedArray: TypedArray) {

    var type: SectionHeaderType = SectionHeaderType.DEFAULT
        private set

    init {
        try {
            type = SectionHeaderType.values()[attrsTypedArray.getInt(R.styleable.section_header_sectionHeaderType, 0)]
        } finally {
            attrsTypedArray.recycle()
        }
    }

    override fun toString() = "SectionHeaderAttr(attrsTypedArray=$attrsTypedArray)"
}
