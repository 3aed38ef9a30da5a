/*
 * The return type is non-null, so an implementation can signal that no logo was drawn only through
 * an empty RectF.
 */
package qrcode.render

import android.graphics.Canvas
import android.graphics.RectF

/**
 * Draws the logo of [QrCodeRenderOptions.logoConfig] and returns the area it covers, which the body
 * modules then leave free; an empty RectF when nothing was drawn.
 */
interface LogoGenerator {
    fun draw(
        options: QrCodeRenderOptions,
        pixelSize: Float,
        modulesAmount: Int,
        logoPadding: Float,
        canvas: Canvas
    ): RectF
}
