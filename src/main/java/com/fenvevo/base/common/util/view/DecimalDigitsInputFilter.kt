/*
 * Limits an editable field to a signed number with bounded integer and fraction digits, by
 * rebuilding the text each edit would produce and testing it against one regex.
 */
package com.fenvevo.base.common.util.view

import android.text.InputFilter
import android.text.Spanned

import java.util.regex.Pattern

class DecimalDigitsInputFilter(decimalPlaces: Int, fractionalPlaces: Int) : InputFilter {

    private val separators = "[\\.\\,]"

    private val fractional = "(\\d{1,$fractionalPlaces})"

    private val decimals = "(-?\\d{1,$decimalPlaces})"

    /**
     * With 3 and 2, "-12,5", "12." and a lone "-" match, but "1234" and "1.234" do not.
     */
    private val pattern = Pattern.compile(
        "(-)"
            + "|(" + decimals + separators + fractional + ")" // digits then separator then fractional part
            + "|(" + decimals + separators + ")" // digits then just separator
            + "|(" + decimals + ")", // digits only
    )

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int,
    ): CharSequence? {
        val result = ""
            .plus(dest.toString().substring(0, dstart))
            .plus(source.subSequence(start, end))
            .plus(dest.toString().substring(dend))

        // Null keeps the edit as typed, while an empty string drops the inserted text.
        return if (pattern.matcher(result).matches()) {
            null
        } else {
            ""
        }
    }
}
