/*
 * Holds flags recording whether accessibility focus was already given to parts of the payment
 * screens.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import androidx.lifecycle.ViewModel

internal class A11yPaymentViewModel : ViewModel() {
    var isScannerFocused: Boolean = false
    var isFailedMessageFocused: Boolean = false
    var isAuthorizingFocused: Boolean = false
}
