package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.Resources2.string

/**
 * Only the title is set here; any other fields take their declared defaults.
 */
internal val venmoQrCodeFragmentResources = QrCodeFragmentResources(
    titleRes = string.venmo_qrc_payment_ready,
)
