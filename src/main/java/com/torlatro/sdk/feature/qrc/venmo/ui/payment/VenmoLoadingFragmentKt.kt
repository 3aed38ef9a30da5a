package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.Resources2.string

/**
 * Holds only resource ids, so it needs no context and is built once.
 */
internal val venmoLoadingFragmentResources = LoadingFragmentResources(
    titleRes = string.venmo_qrc_payment_in_progress,
    descriptionRes = string.venmo_qrc_payment_please_wait,
    paymentScannedRes = string.venmo_qrc_payment_scanned,
)
