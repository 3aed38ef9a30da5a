/*
 * Carries every input of a QR render. Height defaults to width but sets only the bitmap and
 * background size. The finder frame and finder body have separate configs, and copy() lets the
 * generator retry at level H.
 */
package qrcode.render

import android.graphics.Color
import app.render.FinderPatternPainter
import renderer.RenderOptions

data class QrCodeRenderOptions(
    val value: String,
    val width: Int,
    val height: Int = width,
    val errorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.M,
    val colorCode: Int = Color.BLACK,
    val colorBackground: Int = Color.WHITE,
    val bodyPatternConfig: BodyPatternConfig = BodyPatternConfig(),
    val finderFrameConfig: FinderPatternConfig = FinderPatternConfig(),
    val finderBodyConfig: FinderPatternConfig = FinderPatternConfig(FinderPatternPainter()),
    val logoConfig: LogoConfig? = null
) : RenderOptions
