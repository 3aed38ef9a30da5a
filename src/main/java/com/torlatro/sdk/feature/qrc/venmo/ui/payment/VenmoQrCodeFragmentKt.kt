/*
 * Holds only the title's string resource id for the Venmo QR code screen.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R.string

internal val venmoQrCodeFragmentResources = QrCodeFragmentResources(
    title = string.venmo_qrc_payment_ready,
)
