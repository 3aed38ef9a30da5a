/*
 * Maps payment flow states to the screen to show, and picks the animation for each change of
 * screen. onCreateFragmentContainer turns a PaymentViewModel.State into a pair of a screen class
 * and a factory. The two transition methods take a "from" class and a "to" class from that same
 * set of classes, and inflate one transition resource for the screen that enters and one for the
 * screen that leaves. No state is kept between calls, and each call inflates its Transition from
 * the Context it is given. Any pairing not listed falls back to a default enter or exit resource.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.content.Context
import android.net.Uri

import androidx.fragment.app.Fragment
import androidx.transition.Transition
import androidx.transition.TransitionInflater

import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.applink.toAppLinkReaderPairData
import com.torlatro.sdk.feature.cardreader.ui.payment.BluetoothEnableFragment
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentsFragmentsProvider
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity

/**
 * Has no fields, so a single instance can answer any number of calls in any order. Each answer
 * depends only on the arguments.
 */
internal class OnPhonePaymentsFragmentsProvider : PaymentsFragmentsProvider {
    @Suppress("ComplexMethod")
    override fun onCreateEnterTransition(context: Context, from: Class<out Fragment>?, to: Class<out Fragment>): Transition? {
        // The resource id is picked first by the nested when blocks. It is then passed to a single
        // inflateTransition call, so every path returns an inflated Transition and never null.
        return TransitionInflater.from(context).inflateTransition(
            if (from == null) {
                R.transition.payment_enter_from_empty
            } else {
                // Branches are tested from the top, and the first to that matches wins. Inside a
                // branch, a nested when chooses by from, and any from not listed drops to
                // payment_default_enter.
                when {
                    // The Bluetooth screen uses the same enter resource whatever screen came
                    // before it.
                    to == BluetoothEnableFragment::class.java -> R.transition.payment_rationale_enter
                    // For example, from UpdatingReaderFragment gives
                    // payment_reconnect_enter_full_screen. A source not listed here, such as
                    // BluetoothEnableFragment, gives payment_default_enter.
                    to == ConnectingToReaderFragment::class.java -> when {
                        from == PowerOnReaderFragment::class.java -> R.transition.payment_reconnect_enter
                        from == UpdatingReaderFragment::class.java -> R.transition.payment_reconnect_enter_full_screen
                        from == ConnectReaderFragment::class.java -> R.transition.payment_reconnect_enter_from_connect_reader
                        from == TippingFragment::class.java -> R.transition.payment_reconnect_enter_from_tipping
                        from == PresentCardFragment::class.java -> R.transition.payment_reconnect_enter_from_present_card
                        else -> R.transition.payment_default_enter
                    }
                    // Only the connecting and connect-reader screens have their own resources
                    // here. Entering from a screen such as TippingFragment uses the default.
                    to == PowerOnReaderFragment::class.java -> when {
                        from == ConnectingToReaderFragment::class.java -> R.transition.payment_power_on_enter
                        from == ConnectReaderFragment::class.java -> R.transition.payment_power_on_enter_from_connect_reader
                        else -> R.transition.payment_default_enter
                    }
                    // PowerOnReaderFragment and PresentCardFragment share one resource here.
                    to == ConnectReaderFragment::class.java -> when {
                        from == PowerOnReaderFragment::class.java -> R.transition.payment_connect_card_reader_enter
                        from == PresentCardFragment::class.java -> R.transition.payment_connect_card_reader_enter
                        else -> R.transition.payment_default_enter
                    }
                    // The update screen ignores from, so every non-null source uses
                    // payment_updating_enter.
                    to == UpdatingReaderFragment::class.java -> R.transition.payment_updating_enter
                    // Of the listed sources, only UpdatingReaderFragment gets the full-screen
                    // variant. Connecting, power-on and connect-reader share the plain one.
                    to == TippingFragment::class.java -> when {
                        from == ConnectingToReaderFragment::class.java -> R.transition.payment_tipping_enter
                        from == PowerOnReaderFragment::class.java -> R.transition.payment_tipping_enter
                        from == ConnectReaderFragment::class.java -> R.transition.payment_tipping_enter
                        from == UpdatingReaderFragment::class.java -> R.transition.payment_tipping_enter_full_screen
                        else -> R.transition.payment_default_enter
                    }
                    // Follows the same source-to-resource layout as the tipping branch above,
                    // using the tipping-not-supported resources.
                    to == TippingNotSupportedFragment::class.java -> when {
                        from == ConnectingToReaderFragment::class.java -> R.transition.payment_tipping_not_supported_enter
                        from == PowerOnReaderFragment::class.java -> R.transition.payment_tipping_not_supported_enter
                        from == ConnectReaderFragment::class.java -> R.transition.payment_tipping_not_supported_enter
                        from == UpdatingReaderFragment::class.java -> R.transition.payment_tipping_not_supported_enter_full_screen
                        else -> R.transition.payment_default_enter
                    }
                    // Five sources share one resource. UpdatingReaderFragment is not listed, so
                    // coming from the update screen gives payment_default_enter.
                    to == InstallmentsFragment::class.java -> when {
                        from == ConnectingToReaderFragment::class.java -> R.transition.payment_installments_enter
                        from == PowerOnReaderFragment::class.java -> R.transition.payment_installments_enter
                        from == ConnectReaderFragment::class.java -> R.transition.payment_installments_enter
                        from == TippingFragment::class.java -> R.transition.payment_installments_enter
                        from == TippingNotSupportedFragment::class.java -> R.transition.payment_installments_enter
                        else -> R.transition.payment_default_enter
                    }
                    // Has the most sources of any enter branch. InstallmentsFragment and
                    // UpdatingReaderFragment share the full-screen variant. TippingFragment and
                    // TippingNotSupportedFragment share the from-tipping variant.
                    to == PresentCardFragment::class.java -> when {
                        from == ConnectingToReaderFragment::class.java -> R.transition.payment_present_card_enter
                        from == PowerOnReaderFragment::class.java -> R.transition.payment_present_card_enter
                        from == ConnectReaderFragment::class.java -> R.transition.payment_present_card_enter_from_connect_reader
                        from == TippingFragment::class.java -> R.transition.payment_present_card_enter_from_tipping
                        from == TippingNotSupportedFragment::class.java -> R.transition.payment_present_card_enter_from_tipping
                        from == InstallmentsFragment::class.java -> R.transition.payment_present_card_enter_full_screen
                        // Covers the return from processing back to card presentation.
                        from == ProcessingFragment::class.java -> R.transition.payment_present_card_enter_from_processing
                        from == UpdatingReaderFragment::class.java -> R.transition.payment_present_card_enter_full_screen
                        else -> R.transition.payment_default_enter
                    }
                    // ConnectReaderFragment, InstallmentsFragment and PinFragment get the
                    // full-screen variant. The other four listed sources use
                    // payment_processing_enter.
                    to == ProcessingFragment::class.java -> when {
                        from == ConnectingToReaderFragment::class.java -> R.transition.payment_processing_enter
                        from == PowerOnReaderFragment::class.java -> R.transition.payment_processing_enter
                        from == ConnectReaderFragment::class.java -> R.transition.payment_processing_enter_full_screen
                        from == TippingFragment::class.java -> R.transition.payment_processing_enter
                        from == TippingNotSupportedFragment::class.java -> R.transition.payment_processing_enter
                        from == InstallmentsFragment::class.java -> R.transition.payment_processing_enter_full_screen
                        from == PinFragment::class.java -> R.transition.payment_processing_enter_full_screen
                        from == PresentCardFragment::class.java -> R.transition.payment_processing_enter
                        else -> R.transition.payment_default_enter
                    }
                    // Three sources share payment_pin_enter. Any other source uses the default.
                    to == PinFragment::class.java -> when {
                        from == ConnectReaderFragment::class.java -> R.transition.payment_pin_enter
                        from == PresentCardFragment::class.java -> R.transition.payment_pin_enter
                        from == ProcessingFragment::class.java -> R.transition.payment_pin_enter
                        else -> R.transition.payment_default_enter
                    }
                    // Only the connect-reader and processing screens lead to the signature
                    // resource.
                    to == SignatureFragment::class.java -> when {
                        from == ConnectReaderFragment::class.java -> R.transition.payment_signature_enter
                        from == ProcessingFragment::class.java -> R.transition.payment_signature_enter
                        else -> R.transition.payment_default_enter
                    }
                    // Both final screens ignore from. Each non-null source uses the same approved
                    // or failed resource.
                    to == TransactionApprovedFragment::class.java -> R.transition.payment_transaction_approved_enter
                    to == PaymentFailedFragment::class.java -> R.transition.payment_transaction_failed_enter
                    else -> R.transition.payment_default_enter
                }
            }
        )
    }

    /**
     * Mirrors the enter method but is keyed first by from. It chooses the animation for the screen
     * that is leaving.
     */
    @Suppress("ComplexMethod")
    override fun onCreateExitTransition(context: Context, from: Class<out Fragment>?, to: Class<out Fragment>): Transition? {
        // This check runs before any from branch. Going to the failure screen therefore always
        // uses payment_exit_to_error, even when from is null or is a screen whose own branch
        // ignores to.
        if (to == PaymentFailedFragment::class.java)
            return TransitionInflater.from(context).inflateTransition(R.transition.payment_exit_to_error)

        // Like the enter method, this inflates exactly one resource id on every path, so it never
        // returns null.
        return TransitionInflater.from(context).inflateTransition(
            when {
                // A null from matches no branch here. It reaches payment_default_exit unless to is
                // PaymentFailedFragment.
                from == BluetoothEnableFragment::class.java -> R.transition.payment_rationale_exit
                // For example, going to InstallmentsFragment gives
                // payment_reconnect_exit_full_screen, while going to TippingFragment gives
                // payment_reconnect_exit.
                from == ConnectingToReaderFragment::class.java -> when {
                    to == PowerOnReaderFragment::class.java -> R.transition.payment_reconnect_exit
                    to == TippingFragment::class.java -> R.transition.payment_reconnect_exit
                    to == PresentCardFragment::class.java -> R.transition.payment_reconnect_exit
                    to == InstallmentsFragment::class.java -> R.transition.payment_reconnect_exit_full_screen
                    to == UpdatingReaderFragment::class.java -> R.transition.payment_reconnect_exit_full_screen
                    else -> R.transition.payment_default_exit
                }
                // Has the most targets of any exit branch. InstallmentsFragment and
                // UpdatingReaderFragment share the full-screen variant, and ConnectReaderFragment
                // has its own resource.
                from == PowerOnReaderFragment::class.java -> when {
                    to == ConnectingToReaderFragment::class.java -> R.transition.payment_power_on_exit
                    to == TippingFragment::class.java -> R.transition.payment_power_on_exit
                    to == TippingNotSupportedFragment::class.java -> R.transition.payment_power_on_exit
                    to == PresentCardFragment::class.java -> R.transition.payment_power_on_exit
                    to == ConnectReaderFragment::class.java -> R.transition.payment_power_on_exit_to_connect_reader
                    to == InstallmentsFragment::class.java -> R.transition.payment_power_on_exit_full_screen
                    to == UpdatingReaderFragment::class.java -> R.transition.payment_power_on_exit_full_screen
                    else -> R.transition.payment_default_exit
                }
                // These one-line branches (connect reader, updating, installments, PIN, signature)
                // ignore to. Each leaves with one fixed resource unless the target is the failure
                // screen.
                from == ConnectReaderFragment::class.java -> R.transition.payment_connect_card_reader_exit
                from == UpdatingReaderFragment::class.java -> R.transition.payment_updating_exit
                // Going to InstallmentsFragment gets the full-screen variant.
                // ConnectingToReaderFragment and PresentCardFragment share the plain exit, and
                // other targets use the default.
                from == TippingFragment::class.java -> when {
                    to == ConnectingToReaderFragment::class.java -> R.transition.payment_tipping_exit
                    to == PresentCardFragment::class.java -> R.transition.payment_tipping_exit
                    to == InstallmentsFragment::class.java -> R.transition.payment_tipping_exit_full_screen
                    else -> R.transition.payment_default_exit
                }
                // Uses the same target layout as the tipping branch above, with the
                // tipping-not-supported resources.
                from == TippingNotSupportedFragment::class.java -> when {
                    to == ConnectingToReaderFragment::class.java -> R.transition.payment_tipping_not_supported_exit
                    to == PresentCardFragment::class.java -> R.transition.payment_tipping_not_supported_exit
                    to == InstallmentsFragment::class.java -> R.transition.payment_tipping_not_supported_exit_full_screen
                    else -> R.transition.payment_default_exit
                }
                from == InstallmentsFragment::class.java -> R.transition.payment_installments_exit
                // Three targets share payment_present_card_exit. Only the reconnect target has its
                // own resource.
                from == PresentCardFragment::class.java -> when {
                    to == ConnectingToReaderFragment::class.java -> R.transition.payment_present_card_exit_to_reconnect
                    to == ConnectReaderFragment::class.java -> R.transition.payment_present_card_exit
                    to == ProcessingFragment::class.java -> R.transition.payment_present_card_exit
                    to == PinFragment::class.java -> R.transition.payment_present_card_exit
                    else -> R.transition.payment_default_exit
                }
                // Only SignatureFragment as the target gets a dedicated resource.
                // PresentCardFragment and PinFragment share payment_processing_exit.
                from == ProcessingFragment::class.java -> when {
                    to == PresentCardFragment::class.java -> R.transition.payment_processing_exit
                    to == PinFragment::class.java -> R.transition.payment_processing_exit
                    to == SignatureFragment::class.java -> R.transition.payment_processing_exit_to_signature
                    else -> R.transition.payment_default_exit
                }
                from == PinFragment::class.java -> R.transition.payment_pin_exit
                // Leaving the signature screen uses payment_exit_to_remove_card for every target
                // except the failure screen.
                from == SignatureFragment::class.java -> R.transition.payment_exit_to_remove_card
                else -> R.transition.payment_default_exit
            }
        )
    }

    /**
     * Several states share one screen class. For example, ConnectingToReader, WaitingForReader and
     * WakingUpReader all map to ConnectingToReaderFragment. So a change between those states
     * yields the same class, and callers comparing classes see no change of screen. ConnectReader
     * is the only state resolved through a helper. Any state not listed gives null.
     */
    @Suppress("ComplexMethod")
    override fun onCreateFragmentContainer(context: Context, state: PaymentViewModel.State): Pair<Class<out Fragment>, () -> Fragment>? =
        when (state) {
            is PaymentViewModel.State.BluetoothDisabled
            -> BluetoothEnableFragment::class.java to BluetoothEnableFragment.Factory
            is PaymentViewModel.State.ConnectingToReader
            -> ConnectingToReaderFragment::class.java to ConnectingToReaderFragment.Factory
            is PaymentViewModel.State.WaitingForReader
            -> ConnectingToReaderFragment::class.java to ConnectingToReaderFragment.Factory
            is PaymentViewModel.State.WakingUpReader
            -> ConnectingToReaderFragment::class.java to ConnectingToReaderFragment.Factory
            is PaymentViewModel.State.ReaderIsSwitchedOff
            -> PowerOnReaderFragment::class.java to PowerOnReaderFragment.Factory
            is PaymentViewModel.State.ConnectReader
            -> state.toFragmentContainer()
            is PaymentViewModel.State.WaitingForGratuity
            -> TippingFragment::class.java to TippingFragment.Factory
            is PaymentViewModel.State.GratuityNotSupported
            -> TippingNotSupportedFragment::class.java to TippingNotSupportedFragment.Factory
            is PaymentViewModel.State.SelectingGratuity
            -> TippingFragment::class.java to TippingFragment.Factory
            is PaymentViewModel.State.WrongGratuityValue
            -> TippingFragment::class.java to TippingFragment.Factory
            is PaymentViewModel.State.SelectInstallment
            -> InstallmentsFragment::class.java to InstallmentsFragment.Factory
            is PaymentViewModel.State.ReaderUpdating
            -> UpdatingReaderFragment::class.java to UpdatingReaderFragment.Factory
            is PaymentViewModel.State.UpdateFailed
            -> UpdatingReaderFragment::class.java to UpdatingReaderFragment.Factory
            is PaymentViewModel.State.ReaderRebooting
            -> UpdatingReaderFragment::class.java to UpdatingReaderFragment.Factory
            is PaymentViewModel.State.PresentCard
            -> PresentCardFragment::class.java to PresentCardFragment.Factory
            is PaymentViewModel.State.CardPresented
            -> PresentCardFragment::class.java to PresentCardFragment.Factory
            is PaymentViewModel.State.PaymentAppsList
            -> PresentCardFragment::class.java to PresentCardFragment.Factory
            is PaymentViewModel.State.Authorizing
            -> ProcessingFragment::class.java to ProcessingFragment.Factory
            is PaymentViewModel.State.PinEntrance
            -> PinFragment::class.java to PinFragment.Factory
            is PaymentViewModel.State.RequireSignature
            -> SignatureFragment::class.java to SignatureFragment.Factory
            is PaymentViewModel.State.Approved
            -> TransactionApprovedFragment::class.java to TransactionApprovedFragment.Factory
            is PaymentViewModel.State.Failed
            -> PaymentFailedFragment::class.java to PaymentFailedFragment.Factory
            else
            -> null
        }

    /**
     * Chooses between the direct-pair path and the plain connect screen. The result is null only
     * when a direct-pair URI is present but cannot be turned into pair data.
     */
    private fun PaymentViewModel.State.ConnectReader.toFragmentContainer(): Pair<Class<out Fragment>, () -> Fragment>? =
        when {
            // Runs only when directPairUri is not null. If toAppLinkReaderPairData returns null,
            // ?.let yields null, so the whole result is null. There is no fallback to
            // ConnectReaderFragment in that case.
            null != directPairUri -> Uri.parse(directPairUri).toAppLinkReaderPairData()?.let {
                // The lambda captures the parsed pair data. Each time it is invoked, it builds a
                // new CardReadersActivity instance through newInstance, and the pair carries
                // CardReadersActivity's class.
                CardReadersActivity::class.java to { CardReadersActivity.newInstance(it) }
            }
            else -> ConnectReaderFragment::class.java to ConnectReaderFragment.Factory
        }
}
