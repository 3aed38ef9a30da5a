/*
 * Stateless helpers around QR codes that work on ZXing types or on the app's own
 * ErrorCorrectionLevel. canDecode closes the loop by decoding a finished bitmap and comparing its
 * text.
 */
package qrcode.util

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import qrcode.QrCodeReader
import qrcode.render.ErrorCorrectionLevel

object QrUtils {

    private const val FINDER_PATTERN_SIZE = 7

    /**
     * True for the modules of the three 7×7 finder patterns: top left, top right and bottom left.
     */
    fun isFinderPatternModule(row: Int, col: Int, width: Int): Boolean {
        val top = row < FINDER_PATTERN_SIZE
        val left = col < FINDER_PATTERN_SIZE
        // width is the symbol's side in modules. For a 21-module code, rows and columns 0–6 and
        // 14–20 qualify near the three corners: (0, 14) is top right and (14, 0) is bottom left,
        // but (14, 14) is not a finder module.
        return (top && left) ||
            (top && col >= width - FINDER_PATTERN_SIZE) ||
            (left && row >= width - FINDER_PATTERN_SIZE)
    }

    /**
     * Maps by name, so renaming a constant here makes valueOf throw IllegalArgumentException.
     */
    fun toQrErrorCorrection(level: ErrorCorrectionLevel): com.google.zxing.qrcode.decoder.ErrorCorrectionLevel =
        com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.valueOf(level.name)

    /**
     * The share of the code, in percent, that the level can restore, and so may be covered by a logo.
     */
    fun maxLogoAreaPercent(level: ErrorCorrectionLevel): Int = when (level) {
        ErrorCorrectionLevel.L -> 7
        ErrorCorrectionLevel.M -> 15
        ErrorCorrectionLevel.Q -> 25
        ErrorCorrectionLevel.H -> 30
    }

    /**
     * Reads the bitmap back and tells whether it gives [value].
     */
    fun canDecode(bitmap: Bitmap, value: String): Boolean {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        // A ReaderException, which covers not-found, checksum and format failures, turns into
        // false, and so does a decode that yields different text.
        return try {
            QrCodeReader().decode(image, null).text == value
        } catch (e: ReaderException) {
            false
        }
    }
}
