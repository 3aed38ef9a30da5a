/*
 * Renders the given drawable once into a bitmap at construction, then paints with a BitmapShader
 * that repeats that bitmap. Drawing, alpha and color filter all act on that one Paint, so later
 * changes to the source drawable don't show.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Fills its bounds with [drawable] repeated in [tileMode], e.g. the signature field's pattern.
 */
internal class TileDrawable(drawable: Drawable, tileMode: Shader.TileMode) : Drawable() {
    private val paint = Paint().apply {
        // The bitmap is one tile at the drawable's intrinsic size. A drawable with no intrinsic
        // size reports -1, and coercing to 1 keeps createBitmap from rejecting it.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        // The same mode applies on both axes. Tiles line up with the canvas origin, because the
        // shader has no local matrix.
        shader = BitmapShader(bitmap, tileMode, tileMode)
    }

    override fun draw(canvas: Canvas) {
        // drawPaint covers the canvas's whole clip with the tiled shader.
        canvas.drawPaint(paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Always reported as translucent, because the bitmap is ARGB and the tile may have transparent
     * pixels.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
