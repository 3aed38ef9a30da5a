package bodypattern

import android.graphics.Canvas
import android.graphics.Paint
import qrcode.render.BodyPatternGenerator

/**
 * Draws each dark module as a square, scaled by patternScale around the module's centre.
 */
class DefaultBodyPatternGenerator : BodyPatternGenerator() {

    private val paint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    override fun drawModule(
        row: Int,
        col: Int,
        moduleSize: Float,
        margin: Float,
        colorBackground: Int,
        colorCode: Int,
        patternScale: Float,
        canvas: Canvas?,
    ) {
        val size = moduleSize * patternScale
        val left = col * moduleSize + margin + (moduleSize - size) / 2
        val top = row * moduleSize + margin + (moduleSize - size) / 2
        paint.color = colorCode
        canvas?.drawRect(left, top, left + size, top + size, paint)
    }
}
