/*
 * Binds CachedQrCodeGenerator to the Venmo inner icon drawable, and the base class does everything
 * else.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.content.Context
import com.torlatro.sdk.feature.qrc.ui.payment.CachedQrCodeGenerator
import com.torlatro.sdk.feature.qrc.venmo.R

class VenmoCachedQrCodeGenerator(context: Context) : CachedQrCodeGenerator(
    context,
    R.drawable.venmo_qrc_qr_code_inner_icon
)
