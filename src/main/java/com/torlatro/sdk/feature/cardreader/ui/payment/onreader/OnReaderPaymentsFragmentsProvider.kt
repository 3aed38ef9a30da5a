/*
 * Maps payment view-model states to the fragment that should be on screen when the card reader is
 * integrated in the device, and picks the enter and exit animations for moving between those
 * fragments. onCreateFragmentContainer returns the fragment class paired with a factory lambda, or
 * null when this provider has nothing to show for the state. It also plays sounds for the
 * Canceling, Failed and Approved states. The two transition methods look only at the pair of
 * fragment classes, resolve a transition resource id and inflate it. No state is kept between
 * calls, and a new AudioPlayerWrapper is created for each sound.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentsFragmentsProvider
import com.torlatro.sdk.feature.cardreader.ui.payment.ondevice.ConnectingToReaderFragment
import com.torlatro.sdk.feature.cardreader.ui.util.AudioPlayerWrapper
import com.torlatro.sdk.feature.cardreader.ui.util.Sound

/**
 * Holds no fields, so every result depends only on the arguments and the Build terminal check.
 */
internal class OnReaderPaymentsFragmentsProvider : PaymentsFragmentsProvider {
    /**
     * The returned class lets the caller compare fragment types without building one, and the
     * lambda builds the instance. Null means no fragment is offered, which is the result for every
     * state not matched below.
     */
    override fun onCreateFragmentContainer(
        context: Context,
        state: PaymentViewModel.State,
    ): Pair<Class<out PaymentFragment>, () -> PaymentFragment>? {
        // The first matching branch wins. Canceling and Failed are therefore handled here before
        // any StateWithReaderInfo check could catch them.
        when (state) {
            is PaymentViewModel.State.Canceling -> {
                // Canceling never returns a fragment. After the optional sound it always reaches
                // the final return null.
                if (shouldPlaySound()) {
                    AudioPlayerWrapper().playAudio(context, Sound.TRANSACTION_CANCELLED, true)
                }
            }

            is PaymentViewModel.State.Failed -> {
                // Failed uses the same cancelled sound as Canceling, under the same terminal
                // check.
                if (shouldPlaySound()) {
                    AudioPlayerWrapper().playAudio(context, Sound.TRANSACTION_CANCELLED, true)
                }

                // Only a Torlatro terminal gets the failure fragment here. Elsewhere Failed falls
                // through to null after the sound check.
                if (Build.isTorlatroTerminal()) {
                    return OnReaderPaymentFailedFragment::class.java to OnReaderPaymentFailedFragment.Factory
                }
            }

            is PaymentViewModel.StateWithReaderInfo -> {
                // A StateWithReaderInfo whose reader is not integrated skips the inner when
                // entirely and ends as null.
                if (state.cardReaderInfo.capabilities.isIntegratedReader) {
                    // Several waiting states (switched off, connecting, selecting gratuity,
                    // payment apps list, PIN entrance) share SpinnerFragment. Both gratuity-input
                    // states share InAppTippingFragment, so a wrong value re-shows the same
                    // fragment type.
                    when (state) {
                        is PaymentViewModel.State.ReaderIsSwitchedOff -> return SpinnerFragment::class.java to SpinnerFragment.Factory

                        is PaymentViewModel.State.ConnectingToReader -> return SpinnerFragment::class.java to SpinnerFragment.Factory

                        is PaymentViewModel.State.WaitingForGratuity -> return InAppTippingFragment::class.java to InAppTippingFragment.Factory

                        is PaymentViewModel.State.WrongGratuityValue -> return InAppTippingFragment::class.java to InAppTippingFragment.Factory

                        is PaymentViewModel.State.SelectingGratuity -> return SpinnerFragment::class.java to SpinnerFragment.Factory

                        is PaymentViewModel.State.PresentCard -> {
                            // PresentChip and ScaChallenge both lead to InsertFragment. Any status
                            // not listed falls back to PresentCardFragment; for example,
                            // TryAnotherCard gives OnReaderMessageFragment and anything else shows
                            // the present-card screen.
                            return when (state.info.cardEntryStatus) {
                                CardEntryStatus.PresentChip,
                                CardEntryStatus.ScaChallenge,
                                -> InsertFragment::class.java to InsertFragment.Factory

                                CardEntryStatus.TryAnotherCard -> OnReaderMessageFragment::class.java to OnReaderMessageFragment.Factory
                                CardEntryStatus.OnDeviceCVMRequired -> WaitingCustomerConfirmation::class.java to WaitingCustomerConfirmation.Factory
                                else -> PresentCardFragment::class.java to PresentCardFragment.Factory
                            }
                        }

                        is PaymentViewModel.State.CardPresented -> {
                            // The first three status mappings match PresentCard, but the fallback
                            // depends on the entry mode. For example, an unlisted status with
                            // CardEntryMode.Chip gives SpinnerFragment, and with any other mode
                            // gives AuthorizingFragment.
                            return when (state.info.cardEntryStatus) {
                                CardEntryStatus.PresentChip,
                                CardEntryStatus.ScaChallenge,
                                -> InsertFragment::class.java to InsertFragment.Factory

                                CardEntryStatus.TryAnotherCard -> OnReaderMessageFragment::class.java to OnReaderMessageFragment.Factory
                                CardEntryStatus.OnDeviceCVMRequired -> WaitingCustomerConfirmation::class.java to WaitingCustomerConfirmation.Factory
                                else -> if (state.cardEntryMode == CardEntryMode.Chip) {
                                    SpinnerFragment::class.java to SpinnerFragment.Factory
                                } else {
                                    AuthorizingFragment::class.java to AuthorizingFragment.Factory
                                }
                            }
                        }

                        is PaymentViewModel.State.PaymentAppsList -> return SpinnerFragment::class.java to SpinnerFragment.Factory

                        is PaymentViewModel.State.PinEntrance -> return SpinnerFragment::class.java to SpinnerFragment.Factory

                        is PaymentViewModel.State.WrongPinEntered -> return OnReaderMessageFragment::class.java to OnReaderMessageFragment.Factory

                        is PaymentViewModel.State.Authorizing -> return if (state.cardEntryMode == CardEntryMode.Chip) {
                            // Same rule as the CardPresented fallback: chip entry shows the
                            // spinner, and every other entry mode shows the authorizing screen.
                            SpinnerFragment::class.java to SpinnerFragment.Factory
                        } else {
                            AuthorizingFragment::class.java to AuthorizingFragment.Factory
                        }

                        is PaymentViewModel.State.WaitingCardRemoval -> return RemoveCardFragment::class.java to RemoveCardFragment.Factory

                        is PaymentViewModel.State.ConfigureAccessibilityMode -> return AccessibilityHighContrastSelectorFragment::class.java to AccessibilityHighContrastSelectorFragment.Factory

                        is PaymentViewModel.State.Approved -> AudioPlayerWrapper().playAudio(context, Sound.TRANSACTION_COMPLETE, true)

                        else -> {}
                    }
                }
            }

            else -> {}
        }

        // Approved plays TRANSACTION_COMPLETE without the shouldPlaySound check and still arrives
        // here, so it yields null just like Canceling and any unmatched state.
        return null
    }

    /**
     * Resolves a resource id by the previous fragment first and then the new one, and returns null
     * for any pair not listed. A from of null means no fragment was shown before.
     */
    override fun onCreateEnterTransition(
        context: Context,
        from: Class<out Fragment>?,
        to: Class<out Fragment>,
    ): Transition? {
        // Checked before the from lookup, so entering the failure fragment uses its own transition
        // whatever was on screen.
        if (to == OnReaderPaymentFailedFragment::class.java) {
            return TransitionInflater.from(context).inflateTransition(R.transition.payment_onreader_transaction_failed_enter)
        }

        val id =
            when (from) {
                // Having no previous fragment is treated the same as coming from
                // ConnectingToReaderFragment; both branches map the same two targets to the same
                // resources.
                null -> {
                    when (to) {
                        InAppTippingFragment::class.java -> R.transition.payment_onreader_default_enter
                        PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                        else -> null
                    }
                }

                ConnectingToReaderFragment::class.java -> {
                    when (to) {
                        InAppTippingFragment::class.java -> R.transition.payment_onreader_default_enter
                        PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                        else -> null
                    }
                }

                // After customer confirmation most targets use delayed variants, while
                // InsertFragment uses its default variant.
                WaitingCustomerConfirmation::class.java -> {
                    when (to) {
                        OnReaderMessageFragment::class.java -> R.transition.payment_onreader_reader_message_enter_delayed
                        SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                        InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                        AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_delayed
                        else -> null
                    }
                }

                // Leaving the authorizing screen for PresentCardFragment or InsertFragment uses
                // the with_amount variants, unlike entries from the spinner or the starting state.
                AuthorizingFragment::class.java -> {
                    when (to) {
                        SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                        PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_with_amount
                        InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_with_amount
                        RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                        OnReaderMessageFragment::class.java -> R.transition.payment_onreader_reader_message_enter_delayed
                        WaitingCustomerConfirmation::class.java -> R.transition.payment_onreader_waiting_user_confirmation_enter_delayed
                        else -> null
                    }
                }

                InsertFragment::class.java -> {
                    when (to) {
                        AccessibilityHighContrastSelectorFragment::class.java -> R.transition.payment_onreader_accesibility_enter
                        SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                        PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_with_amount
                        RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                        else -> null
                    }
                }

                PresentCardFragment::class.java -> {
                    when (to) {
                        SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                        InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_with_amount
                        // This is the only pair that uses the from_pulse authorizing enter; every
                        // other route into AuthorizingFragment uses the default or delayed
                        // variant.
                        AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_from_pulse
                        RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                        OnReaderMessageFragment::class.java -> R.transition.payment_onreader_reader_message_enter_delayed
                        WaitingCustomerConfirmation::class.java -> R.transition.payment_onreader_waiting_user_confirmation_enter_delayed
                        AccessibilityHighContrastSelectorFragment::class.java -> R.transition.payment_onreader_accesibility_enter
                        else -> null
                    }
                }

                InAppTippingFragment::class.java -> {
                    when (to) {
                        SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_default
                        PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                        else -> null
                    }
                }

                AccessibilityHighContrastSelectorFragment::class.java -> {
                    when (to) {
                        PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                        InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                        else -> null
                    }
                }

                // From the spinner, every target listed uses a default variant and none uses a
                // delayed one.
                SpinnerFragment::class.java -> {
                    when (to) {
                        InAppTippingFragment::class.java -> R.transition.payment_onreader_default_enter
                        PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                        InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                        AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_default
                        RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                        else -> null
                    }
                }

                OnReaderMessageFragment::class.java -> {
                    when (to) {
                        AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_delayed
                        InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                        SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                        WaitingCustomerConfirmation::class.java -> R.transition.payment_onreader_waiting_user_confirmation_enter_delayed
                        else -> null
                    }
                }

                else -> {
                    // Any unlisted from class, such as RemoveCardFragment or
                    // OnReaderPaymentFailedFragment, animates only when the target is
                    // RemoveCardFragment. Every other target gets no transition.
                    if (to == RemoveCardFragment::class.java) {
                        R.transition.payment_onreader_remove_card_enter_default
                    } else {
                        null
                    }
                }
            }

        // Inflation happens only for a non-null id, and a fresh Transition is inflated on each
        // call.
        return id?.let { TransitionInflater.from(context).inflateTransition(it) }
    }

    /**
     * Unlike the enter lookup, this one is keyed on the target first and then the fragment being
     * left. The three card-flow targets always yield an id because their inner else falls back to
     * exit_default.
     */
    override fun onCreateExitTransition(
        context: Context,
        from: Class<out Fragment>?,
        to: Class<out Fragment>,
    ): Transition? {
        val id =
            when (to) {
                // For example, going from InsertFragment to PresentCardFragment uses
                // insert_card_exit_with_amount, while going from SpinnerFragment to it uses
                // exit_default.
                PresentCardFragment::class.java -> {
                    when (from) {
                        InsertFragment::class.java -> R.transition.payment_onreader_insert_card_exit_with_amount
                        AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_exit_with_amount
                        else -> R.transition.payment_onreader_exit_default
                    }
                }

                // Mirrors the PresentCardFragment branch: the card-flow screen being left picks
                // its own with_amount exit, and every other from, including null, uses
                // exit_default.
                InsertFragment::class.java -> {
                    when (from) {
                        PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_exit_with_amount
                        AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_exit_with_amount
                        else -> R.transition.payment_onreader_exit_default
                    }
                }

                AuthorizingFragment::class.java -> {
                    when (from) {
                        PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_exit_with_amount
                        InsertFragment::class.java -> R.transition.payment_onreader_insert_card_exit_with_amount
                        else -> R.transition.payment_onreader_exit_default
                    }
                }

                // Any from, including null, uses the error exit when moving to the failure
                // fragment.
                OnReaderPaymentFailedFragment::class.java -> R.transition.payment_exit_to_error
                else -> {
                    // For all other targets, only leaving one of the eight listed fragments
                    // animates. Leaving RemoveCardFragment, ConnectingToReaderFragment or the
                    // failure fragment, or having no previous fragment, returns null.
                    when (from) {
                        InAppTippingFragment::class.java,
                        SpinnerFragment::class.java,
                        PresentCardFragment::class.java,
                        AuthorizingFragment::class.java,
                        InsertFragment::class.java,
                        OnReaderMessageFragment::class.java,
                        WaitingCustomerConfirmation::class.java,
                        AccessibilityHighContrastSelectorFragment::class.java,
                        -> R.transition.payment_onreader_exit_default
                        else -> null
                    }
                }
            }
        // Same inflation rule as the enter transition: null when no id was chosen.
        return id?.let { TransitionInflater.from(context).inflateTransition(it) }
    }

    /**
     * Gates the Canceling and Failed sounds on the same terminal check that gates the failure
     * fragment, so on other devices a Failed state neither plays a sound nor returns a fragment.
     */
    private fun shouldPlaySound() = Build.isTorlatroTerminal()
}
