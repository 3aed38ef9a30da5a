package com.fenvevo.base.common.util

/**
 * A convenience function for masking sensitive data like credit card numbers, ids etc.
 * It is commonly used to display the masked value only on the screen.
 * eg. "1234567901234567".mask(4, 4, '*') // 1234********4567
 * It is safe to use without boundary checks.
 * @param showFirst This signifies how many characters on the start we should be showing before
 * the masked text starts.
 * @param showLast Same as above but this signifies how many characters on the end we should be
 * showing before the masked text ends.
 * @param maskChar This is the character that will be used to mask the sensitive digits.
 * @return masked text with the given input text
 */
fun String.mask(
    showFirst: Int,
    showLast: Int,
    maskChar: Char,
): String {
    // Negative or oversized counts return the input unchanged instead of throwing.
    return when {
        showFirst < 0 -> this
        showLast < 0 -> this
        showFirst > this.length -> this
        showLast > this.length -> this
        showFirst + showLast > this.length -> this
        else -> {
            val stringBuilder = StringBuilder()
            stringBuilder.append(this, 0, showFirst)
            // For "1234567901234567" with 4 and 4, indices 4 until 12 become eight mask
            // characters. If showFirst + showLast equals the length, nothing is masked.
            for (i in showFirst until this.length - showLast) {
                stringBuilder.append(maskChar)
            }
            stringBuilder.append(this, this.length - showLast, this.length)
            stringBuilder.toString()
        }
    }
}
