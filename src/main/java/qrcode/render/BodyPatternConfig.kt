/*
 * Pairs a body-module generator with its colour and scale, which must lie within 0.7 to 1.
 */
package qrcode.render

import android.graphics.Color
import bodypattern.DefaultBodyPatternGenerator

data class BodyPatternConfig(
    val generator: BodyPatternGenerator = DefaultBodyPatternGenerator(),
    val scaleFactor: Float = 0.8f,
    val color: Int = Color.BLACK,
)
