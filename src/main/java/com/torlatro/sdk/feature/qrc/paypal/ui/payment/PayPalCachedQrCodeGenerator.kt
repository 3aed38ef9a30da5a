package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.content.Context
import com.torlatro.sdk.feature.qrc.paypal.R as PayPalQrcResources
import com.torlatro.sdk.feature.qrc.ui.payment.CachedQrCodeGenerator

/**
 * PayPal cached QR code generator.
 */
internal class PayPalCachedQrCodeGenerator(context: Context) : CachedQrCodeGenerator(
    context,
    PayPalQrcResources.drawable.paypal_qrc_qr_code_inner_icon,
)
