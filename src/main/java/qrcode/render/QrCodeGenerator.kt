/*
 * Turns QR render options into a bitmap. ZXing encodes the text, the background is filled, and
 * then the logo, finder frame, finder body and body modules are drawn in that order on one canvas.
 * The logo generator returns the region that body modules must leave clear. If the result cannot
 * be decoded back to the text, the whole render runs once more at level H.
 */
package qrcode.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder
import renderer.RenderOptions
import renderer.Renderer
import qrcode.util.QrUtils
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel as QrErrorCorrection

class QrCodeGenerator : Renderer {

    /**
     * Returns the bare module matrix, or logs and returns null when ZXing throws WriterException.
     */
    private fun encode(content: String, errorCorrectionLevel: QrErrorCorrection):
            ByteMatrix? {
        return try {
            Encoder.encode(
                content,
                errorCorrectionLevel,
                mapOf(
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                    EncodeHintType.ERROR_CORRECTION to errorCorrectionLevel,
                    EncodeHintType.MARGIN to 0
                )
            ).getMatrix()
        } catch (e: WriterException) {
            Log.e("QrCodeGenerator", "$content could not be encode to QR code")
            null
        }
    }

    /**
     * Throws IllegalStateException before any drawing if the two colours match or the body scale
     * lies outside 0.7 to 1 inclusive.
     */
    private fun validate(options: QrCodeRenderOptions) {
        check(options.colorBackground != options.colorCode) {
            "colorBackground and colorCode cannot be same"
        }
        check(options.bodyPatternConfig.scaleFactor in scaleRange) {
            "Pattern scale should in range of $scaleRange"
        }
    }

    /**
     * The cast throws if options is not a QrCodeRenderOptions.
     */
    override fun render(options: RenderOptions): Bitmap? = renderBitmap(options as QrCodeRenderOptions)

    fun renderBitmap(options: QrCodeRenderOptions): Bitmap? {
        validate(options)
        val bitMatrix = encode(options.value, QrUtils.toQrErrorCorrection(options.errorCorrectionLevel))
        bitMatrix ?: return null

        // Layout uses width only. Width 250 and a 25-cell matrix give cellSize 10, a two-cell
        // margin of 20 and moduleSize (250 - 40) / 25 = 8.4, so modules span 20 to 230.
        val cellSize = options.width.toFloat() / bitMatrix.getWidth()
        val margin = 2 * cellSize
        val moduleSize = (options.width.toFloat() - 2 * margin) / bitMatrix.getWidth().toFloat()

        val paint = Paint().apply {
            color = options.colorBackground
            style = Paint.Style.FILL
        }

        var bitmap = Bitmap.createBitmap(options.width, options.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(options.colorBackground)
        canvas.drawRect(0f, 0f, options.width.toFloat(), options.height.toFloat(), paint)

        // When there is no logo, this is an empty RectF, so no body module is skipped for it.
        val emptyRegion = options.logoConfig?.generator?.draw(
            options, moduleSize, bitMatrix.getWidth(), margin, canvas
        ) ?: RectF()

        options.finderFrameConfig.generator.paint(
            bitMatrix,
            moduleSize,
            margin,
            options.colorBackground,
            options.finderFrameConfig.color,
            canvas
        )

        options.finderBodyConfig.generator.paint(
            bitMatrix,
            moduleSize,
            margin,
            options.colorBackground,
            options.finderBodyConfig.color,
            canvas
        )

        options.bodyPatternConfig.generator.drawModules(
            bitMatrix,
            moduleSize,
            margin,
            options.bodyPatternConfig.color,
            options.bodyPatternConfig.scaleFactor,
            options.colorBackground,
            emptyRegion,
            canvas
        )

        // Render again with the highest error correction when the result cannot be read back
        if (
            options.errorCorrectionLevel != ErrorCorrectionLevel.H
            && !QrUtils.canDecode(bitmap, options.value)
        ) bitmap = renderBitmap(options.copy(errorCorrectionLevel = ErrorCorrectionLevel.H))

        // The retry runs at level H, so it never retries again, and it returns null if encoding
        // fails at H.
        return bitmap
    }

    companion object {
        private val scaleRange = 0.7f..1f
    }
}
