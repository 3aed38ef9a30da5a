/*
 * Renders a payload into a QR bitmap with a logo using the qrcode library. It caches the first
 * successful result, so later create calls return that bitmap and ignore their arguments. Callers
 * pair create with release, which recycles the cached bitmap and clears the cache so the next
 * create renders again.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import com.torlatro.sdk.feature.qrc.R
import qrcode.render.LogoConfig
import qrcode.render.QrCodeGenerator
import qrcode.render.QrCodeRenderOptions

abstract class CachedQrCodeGenerator(private val context: Context, private val logoRes: Int) {

    private var qrCode: Bitmap? = null

    private val codeGenerator = QrCodeGenerator()

    fun create(payload: String, sizeInPixels: Int): Bitmap? {
        qrCode?.let { return it }

        val logoSize = context.resources.getDimensionPixelSize(R.dimen.qrc_payment_qrc_code_logo_size)
        // If the logo drawable cannot be loaded, nothing is rendered or cached and null is
        // returned.
        return ResourcesCompat.getDrawable(context.resources, logoRes, null)
            ?.toBitmap(logoSize)
            ?.let {
                val foreground = ContextCompat.getColor(context, R.color.black)
                val background = ContextCompat.getColor(context, R.color.silicon00)
                val logoConfig = LogoConfig(bitmap = it)
                val options = QrCodeRenderOptions(
                    value = payload,
                    width = sizeInPixels,
                    colorCode = foreground,
                    colorBackground = background,
                    logoConfig = logoConfig
                )
                // Storing the result here makes it the answer to every create call until release.
                codeGenerator.renderBitmap(options).also { qrCode = it }
            }
    }

    fun release() {
        // recycle frees the bitmap's pixels, so anyone still holding the bitmap returned by create
        // must not draw it afterwards.
        qrCode?.recycle()
        this.qrCode = null
    }
}
