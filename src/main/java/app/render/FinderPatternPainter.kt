/*
 * Fills a square three modules wide at the centre of the top-left, top-right and bottom-left
 * finder patterns. The top-right and bottom-left positions are measured from the matrix width and
 * height.
 */
package app.render

import com.google.zxing.qrcode.encoder.ByteMatrix
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import qrcode.render.DrawingStrategy

/**
 * Paints the inner squares of the three finder patterns of a QR code.
 */
class FinderPatternPainter : DrawingStrategy {

    override fun paint(
        matrix: ByteMatrix,
        moduleSize: Float,
        offset: Float,
        marksize: Int,
        finderpattern_color: Int,
        canvas: Canvas
    ) {
        val paint = Paint()
        paint.color = finderpattern_color
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true

        // Covers modules 2 to 5 from the edge. For example, offset 10 and module size 4 give 18 to
        // 30.
        val posStart = offset + moduleSize * 2
        val posEnd = offset + moduleSize * 5

        canvas.drawRect(RectF(posStart, posStart, posEnd, posEnd), paint)
        // Mirrors the span from the right edge, from width minus 5 to width minus 2 modules.
        canvas.drawRect(RectF(offset + moduleSize * (matrix.width - 5), posStart, offset + moduleSize * (matrix.width - 2), posEnd), paint)
        canvas.drawRect(RectF(posStart, offset + moduleSize * (matrix.height - 5), posEnd, offset + moduleSize * (matrix.height - 2)), paint)
    }

}
