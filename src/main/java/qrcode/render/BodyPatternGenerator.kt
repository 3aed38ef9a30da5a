/*
 * Walks the dark cells of an encoded QR matrix and passes each cell outside the finder patterns
 * and the clip region to a subclass, which decides how one module looks. drawModules owns the loop
 * and the filtering, and drawModule only draws.
 */
package qrcode.render

import android.graphics.Canvas
import android.graphics.RectF
import com.google.zxing.qrcode.encoder.ByteMatrix
import qrcode.util.QrUtils

abstract class BodyPatternGenerator {
    fun drawModules(
        matrix: ByteMatrix,
        moduleSize: Float,
        margin: Float,
        colorCode: Int,
        patternScale: Float,
        colorBackground: Int,
        clipRect: RectF,
        canvas: Canvas,
    ) {
        for (row in 0 until matrix.getHeight()) {
            for (col in 0 until matrix.getWidth()) {
                if (matrix.get(col, row) == 0.toByte()) continue

                if (QrUtils.isFinderPatternModule(row, col, matrix.getWidth())) continue

                // Gives the module bounds in canvas pixels: col 3, row 1, size 10 and margin 20
                // give 50,30 to 60,40.
                val rect = RectF(
                    col * moduleSize + margin,
                    row * moduleSize + margin,
                    (col + 1) * moduleSize + margin,
                    (row + 1) * moduleSize + margin
                )
                // intersect is true on any overlap, so modules touching the logo area are skipped.
                // An empty RectF overlaps nothing.
                if (rect.intersect(clipRect)) continue

                this.drawModule(
                    row,
                    col,
                    moduleSize,
                    margin,
                    colorBackground,
                    colorCode,
                    patternScale,
                    canvas,
                )
            }
        }
    }

    abstract fun drawModule(
        row: Int,
        col: Int,
        moduleSize: Float,
        margin: Float,
        colorBackground: Int,
        colorCode: Int,
        patternScale: Float,
        canvas: Canvas?,
    )
}
