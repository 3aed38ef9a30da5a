/*
 * Maps the header bar's title order to its attribute code.
 */
package com.fenvevo.designlib.circuitui.styles

/**
 * Which of a header bar's two texts is the title: Swapped shows the superscript as the title and
 * the title as the superscript. [code] is the value of the headerBarTitleStyle attribute.
 */
enum class TitleSuperscriptStyle(private val code: Int) {
    Normal(0),
    Swapped(1);

    fun code(): Int = code

    companion object {
        /**
         * Returns both styles in declaration order, Normal first, as a new list on each call.
         */
        fun all(): List<TitleSuperscriptStyle> = values().toList()
    }
}
