/*
 * Implementations paint onto the given canvas from the module matrix, using moduleSize, offset and
 * the two colours.
 */
package qrcode.render

import android.graphics.Canvas
import com.google.zxing.qrcode.encoder.ByteMatrix

/**
 * Paints one part of the three finder patterns of a QR code.
 */
interface DrawingStrategy {
    fun paint(
        matrix: ByteMatrix,
        moduleSize: Float,
        offset: Float,
        colorBackground: Int,
        color: Int,
        canvas: Canvas
    )
}
