/*
 * Reuses PaymentFailedFragment unchanged, under its own type and factory.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import com.torlatro.sdk.feature.cardreader.ui.payment.ondevice.PaymentFailedFragment

/**
 * The failed payment on the terminal's own screen.
 */
internal class OnReaderPaymentFailedFragment : PaymentFailedFragment() {
    /**
     * This subclass's own factory, so callers that pick a screen by factory get the on-reader
     * type.
     */
    companion object Factory : () -> OnReaderPaymentFailedFragment {
        override fun invoke() = OnReaderPaymentFailedFragment()
    }
}
