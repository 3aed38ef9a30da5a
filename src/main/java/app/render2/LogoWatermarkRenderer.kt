/*
 * Draws a logo bitmap centred on a QR code canvas and returns the rectangle it covers, or an empty
 * rectangle when there is no logo config or the scaled size truncates to zero. draw takes the
 * smaller of the configured scaleFactor and computeLogoRect's result. computeLogoRect first asks
 * computeLogoScale for a scale capped by the share of modules the error correction level allows to
 * be covered. It then fits that rectangle inside the padded bounds and away from the outer 8
 * modules on every side.
 */
package app.render2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import qrcode.util.QrUtils
import qrcode.render.ErrorCorrectionLevel
import qrcode.render.LogoGenerator
import qrcode.render.QrCodeRenderOptions
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class LogoWatermarkRenderer : LogoGenerator {
    private fun computeLogoRect(
        logoBitmap: Bitmap,
        pixelSize: Float,
        modulesAmount: Int,
        watermarkSize: Float,
        qrCodeOptionsErrorCorrectionLevel: ErrorCorrectionLevel,
        maxLogoBoundsWidth: Float,
        maxLogoBoundsHeight: Float,
        logoPadding: Float
    ): Float {
        val logoScale = computeLogoScale(
            logoBitmap,
            pixelSize,
            modulesAmount,
            watermarkSize,
            qrCodeOptionsErrorCorrectionLevel
        )
        val logoWidth = min(logoBitmap.width * logoScale, maxLogoBoundsWidth)
        val logoHeight = min(logoBitmap.height * logoScale, maxLogoBoundsHeight)
        // Centres the logo inside the padded bounds. With padding 10, bounds 200 and logo 100,
        // left is 10+50=60 and right is 10+150=160.
        val logoRect = RectF(
            logoPadding + ((maxLogoBoundsWidth - logoWidth) * 0.5).toFloat(),
            logoPadding +((maxLogoBoundsHeight - logoHeight) * 0.5).toFloat(),
            logoPadding + ((maxLogoBoundsWidth + logoWidth) * 0.5).toFloat(),
            logoPadding + ((maxLogoBoundsHeight + logoHeight) * 0.5).toFloat()
        )
        // minX equals minY and maxX equals maxY, so pairing bottom with X and right with Y gives
        // the same limits.
        val minX = logoPadding + pixelSize * 8
        val minY = logoPadding + pixelSize * 8
        val maxX = logoPadding + pixelSize * (modulesAmount - 8)
        val maxY = logoPadding + pixelSize * (modulesAmount - 8)
        // The nested min/max reduces to min(bottom, maxX), and the top line reduces to max(minX,
        // top). With 25 modules, pixelSize 8 and padding 0, a 30..170 span shrinks to 64..136.
        logoRect.bottom = min(max(minX.toFloat(), logoRect.bottom), min(logoRect.bottom, maxX.toFloat()))
        logoRect.right = min(max(minY.toFloat(), logoRect.right), min(logoRect.right, maxY.toFloat()))
        logoRect.top = max(max(minX.toFloat(), logoRect.top), min(logoRect.top, maxX.toFloat()))
        logoRect.left = max(max(minY.toFloat(), logoRect.left), min(logoRect.left, maxY.toFloat()))
        // Taking the smaller ratio lets both sides fit while keeping the bitmap's aspect ratio.
        return min(
            (logoRect.width() / logoBitmap.width),
            (logoRect.height() / logoBitmap.height)
        )
    }



    private fun computeLogoScale(
        logoBitmap: Bitmap,
        pixelSize: Float,
        modulesAmount: Int,
        watermarkSize: Float,
        qrCodeOptionsErrorCorrectionLevel: ErrorCorrectionLevel
    ): Float {
        // Removes three 64-module blocks from the total. For 25 modules that is 625-192=433.
        val maxQrCodeModulesCountWithoutLogo = modulesAmount * modulesAmount - 64 * 3
        val maxQrCodeModulesCountWithLogo = QrUtils.maxLogoAreaPercent(
            qrCodeOptionsErrorCorrectionLevel
        ) * maxQrCodeModulesCountWithoutLogo / 100f
        // Takes the side of a square hole, minus 2 modules. If the allowed area were 130 modules,
        // sqrt truncates to 11, leaving 9 modules.
        val maxLogoHoleModulesCount = sqrt(maxQrCodeModulesCountWithLogo).toInt() - 2
        val maxLogoHoleSize = maxLogoHoleModulesCount * pixelSize
        // Despite its name, this value is a squared scale: hole area divided by bitmap area. Its
        // square root makes the bitmap's area equal the hole's. For a 72 px hole and a 100x50
        // bitmap, 5184/5000 gives a scale of about 1.018.
        val maxLogoBitmapWidth = maxLogoHoleSize.pow(2f)/(logoBitmap.width * logoBitmap.height)
        val maxLogoScaleQrCodeFit = sqrt(maxLogoBitmapWidth)
        return min(watermarkSize, maxLogoScaleQrCodeFit)
    }

    override fun draw(
        options: QrCodeRenderOptions,
        pixelSize: Float,
        modulesAmount: Int,
        logoPadding: Float,
        canvas: Canvas
    ): RectF {
        val paint = Paint()
        paint.isAntiAlias = true
        return options.logoConfig?.let { logoConfig ->
            val logoBitmap = run {
                // The bounds are the canvas size minus padding on both sides.
                val scale = min(logoConfig.scaleFactor, computeLogoRect(
                    logoConfig.bitmap,
                    pixelSize,
                    modulesAmount,
                    logoConfig.scaleFactor,
                    options.errorCorrectionLevel,
                    options.width - logoPadding * 2,
                    options.height - logoPadding * 2,
                    logoPadding
                ))
                val bitmap = logoConfig.bitmap
                val scaledWidth = (bitmap.width * scale).toInt()
                val scaledHeight = (bitmap.height * scale).toInt()
                // This non-local return leaves draw itself, skipping createScaledBitmap, which
                // rejects non-positive sizes.
                if (scaledHeight <= 0 || scaledWidth <= 0) return RectF()
                Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
            }
            // Centres using the full canvas size, and the rectangle returned below matches this
            // position exactly.
            canvas.drawBitmap(
                logoBitmap,
                ((options.width - logoBitmap.width) * 0.5).toFloat(),
                ((options.height - logoBitmap.height) * 0.5).toFloat(),
                paint
            )
            RectF(
                ((options.width - logoBitmap.width) * 0.5).toFloat(),
                ((options.height - logoBitmap.height) * 0.5).toFloat(),
                ((options.width + logoBitmap.width) * 0.5).toFloat(),
                ((options.height + logoBitmap.height) * 0.5).toFloat()
            )
        } ?: RectF()
    }
}
