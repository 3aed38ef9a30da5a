/*
 * Holds the Venmo loading texts as string resource ids rather than resolved text, so building the
 * value needs no context.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R.string

internal val venmoLoadingFragmentResources = LoadingFragmentResources(
    inProgress = string.venmo_qrc_payment_in_progress,
    pleaseWait = string.venmo_qrc_payment_please_wait,
    scanned = string.venmo_qrc_payment_scanned,
)
