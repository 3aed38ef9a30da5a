/*
 * Holds the logo bitmap, its scale and the generator that draws it.
 */
package qrcode.render

import android.graphics.Bitmap
import app.render2.LogoWatermarkRenderer

data class LogoConfig(
    val generator: LogoGenerator = LogoWatermarkRenderer(),
    val bitmap: Bitmap,
    val scaleFactor: Float = 1f
)
