/*
 * Implements DrawingStrategy by drawing the three finder patterns of a QR matrix onto a Canvas.
 * Positions come from matrix.width, moduleSize scales modules to pixels and offset shifts
 * everything on both axes. Each pattern is drawn as a filled square in color and an inner square
 * in colorBackground, leaving a one-module ring; the centre is not painted here.
 */
package finderpattern

import android.graphics.Canvas
import android.graphics.Paint
import com.google.zxing.qrcode.encoder.ByteMatrix
import qrcode.render.DrawingStrategy

/**
 * Paints the outer frames of the three finder patterns: a 7×7 square with its inner 5×5 cleared to the
 * background.
 */
class DefaultFinderPatternGenerator : DrawingStrategy {

    override fun paint(
        matrix: ByteMatrix,
        moduleSize: Float,
        offset: Float,
        colorBackground: Int,
        color: Int,
        canvas: Canvas
    ) {
        val paint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        // Width is used for rows too. For a 21-module matrix, far is 14: patterns sit at top-left
        // (0,0), top-right (14,0) and bottom-left (0,14).
        val far = matrix.width - 7
        listOf(0 to 0, far to 0, 0 to far).forEach { (col, row) ->
            val left = offset + col * moduleSize
            val top = offset + row * moduleSize
            paint.color = color
            canvas.drawRect(left, top, left + 7 * moduleSize, top + 7 * moduleSize, paint)
            paint.color = colorBackground
            // The inner square spans modules 1 to 6, a 5×5 block, leaving the outer 1-module
            // border.
            canvas.drawRect(left + moduleSize, top + moduleSize, left + 6 * moduleSize, top + 6 * moduleSize, paint)
        }
    }
}
