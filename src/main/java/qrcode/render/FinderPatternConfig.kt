/*
 * Pairs a finder pattern drawing strategy with its colour, which is black by default.
 */
package qrcode.render

import android.graphics.Color
import finderpattern.DefaultFinderPatternGenerator

data class FinderPatternConfig(
    val generator: DrawingStrategy = DefaultFinderPatternGenerator(),
    val color: Int = Color.BLACK,
)
