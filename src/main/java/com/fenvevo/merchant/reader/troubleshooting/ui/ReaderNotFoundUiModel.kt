/*
 * UI model of the reader-not-found step as two subclasses. The abstract getters hold everything
 * both variants show, and each subclass either fixes those values or derives them from its
 * constructor values. A screen can read the shared getters without knowing the variant and only
 * needs to check the subclass for the buttons that exist in just one of them.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.fenvevo.merchant.reader.R

/**
 * The reader-not-found step. A reader whose serial number is known was set up before and can't be
 * reached now: the step opens on its own (closable), offers to connect again or to set up another
 * reader. A reader without one was just picked from the reader list: the step goes back to the list,
 * offers the scan and, where Bluetooth can be switched on the reader, the help on doing so.
 */
sealed class ReaderNotFoundUiModel {
    @get:StringRes
    abstract val title: Int

    @get:StringRes
    abstract val description: Int

    @get:DrawableRes
    abstract val readerImg: Int

    @get:StringRes
    abstract val primaryBtnText: Int

    /**
     * Fixed per variant: false for a known serial number and true for an unknown one.
     */
    abstract val canNavigateBack: Boolean

    abstract val isHelpCtaVisible: Boolean

    abstract val isNewSetupBtnVisible: Boolean

    /**
     * The demo reader and checkout button flags exist only in this variant, so a screen must check
     * for this type to read them.
     */
    data class ReaderWithKnownSerialNumber(
        override val title: Int,
        override val description: Int,
        val isDemoReaderBtnVisible: Boolean,
        val isCheckoutBtnVisible: Boolean,
        @DrawableRes val readerImage: Int,
    ) : ReaderNotFoundUiModel() {
        /**
         * Forwards readerImage. The derived getters are not constructor properties, so data class
         * equality rests on the constructor values, which determine the getters anyway.
         */
        override val readerImg: Int get() = readerImage
        override val primaryBtnText: Int get() = R.string.sumup_btn_retry
        override val canNavigateBack: Boolean get() = false
        override val isHelpCtaVisible: Boolean get() = false
        override val isNewSetupBtnVisible: Boolean get() = true
    }

    /**
     * Unlike the known variant, its primary button text and help visibility come from constructor
     * values.
     */
    data class ReaderWithUnknownSerialNumber(
        override val title: Int,
        override val description: Int,
        val isBluetoothSwitchVisible: Boolean,
        @DrawableRes val readerImage: Int,
        @StringRes val snackbarText: Int,
    ) : ReaderNotFoundUiModel() {
        override val readerImg: Int get() = readerImage
        /**
         * The primary button reuses snackbarText.
         */
        override val primaryBtnText: Int get() = snackbarText
        override val canNavigateBack: Boolean get() = true
        /**
         * Follows isBluetoothSwitchVisible: true shows the help and false hides it.
         */
        override val isHelpCtaVisible: Boolean get() = isBluetoothSwitchVisible
        override val isNewSetupBtnVisible: Boolean get() = false
    }
}
