/*
 * Runs the installment and account-type choice for each registered reader by watching that
 * reader's state. When a reader reaches a gratuity value, the payment configuration decides
 * whether to offer options or go straight to the final amount. A five-minute timeout starts once
 * the reader reports waiting. Selecting an option, approval or decline cancels the timeout, and a
 * selection sends the final amount with the option applied.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.State.HasGratuityValue
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager.State.InstallmentSelected
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager.State.WaitingForInstallment
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import java.util.concurrent.TimeUnit

internal class InstallmentManagerImpl(
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
) : InstallmentManager {

    /**
     * Keyed by reader tag and guarded by synchronized(this) in register and forget.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    internal class ReaderStateObserver(tag: String, private val reader: Reader, private val eventsLoop: EventsLoop, private val translations: Translations) {

        // Unique per reader tag, so schedule and cancel on the shared events loop touch only this
        // reader's timeout.
        private val taskTag = "installment_timeout_task_tag_$tag"

        private fun onHasGratuityValue(state: HasGratuityValue) {
            val installmentsConfig = state.transaction.paymentConfiguration.installmentConfig
            val accountTypesEnabled = state.transaction.paymentConfiguration.accountTypeSelectionEnabled

            // && binds tighter than ||, so account type selection alone is enough. Otherwise more
            // than one installment count is needed: options [1] with account types off goes
            // straight to the final amount.
            if (installmentsConfig != null && installmentsConfig.options.size > 1 || accountTypesEnabled) {

                val installmentOptions = if (installmentsConfig == null) {
                    // Account type selection is enabled but no installments are configured
                    listOf(
                        InstallmentOption(CardType.Credit, 1),
                        InstallmentOption(CardType.Debit, 1),
                    )
                } else if (state.transaction.amount >= installmentsConfig.minimum && state.transaction.isInstalmentsEnabled) {
                    // Installments apply only at or above the configured minimum and when the
                    // transaction enables them. With account types, each count becomes a credit
                    // option and one debit option is added, so [1, 3, 6] gives credit 1, 3, 6 and
                    // debit 1.
                    if (accountTypesEnabled) {
                        installmentsConfig.options.map { installment ->
                            InstallmentOption(CardType.Credit, installment)
                        } + InstallmentOption(CardType.Debit, 1)
                    } else {
                        installmentsConfig.options.map { installment ->
                            InstallmentOption(CardType.Any, installment)
                        }
                    }
                } else if (accountTypesEnabled) {
                    listOf(
                        InstallmentOption(CardType.Credit, 1),
                        InstallmentOption(CardType.Debit, 1),
                    )
                } else {
                    // Installments are configured but not applicable and account types are off, so
                    // null falls through to the final amount below.
                    null
                }

                // If we don't have any instalment options then just use normal flow
                installmentOptions?.let { options ->
                    val message = translations.translate(LocaleSource.Account, R.string.reader_display_reading_card)
                    reader.command(InstallmentManager.Command.WaitForInstallment(state.transaction.id, options, message, ReaderPrompt.PleaseWait))
                } ?: run {
                    reader.command(InstallmentManager.Command.SetFinalAmount(state.transaction))
                }
            } else {
                reader.command(InstallmentManager.Command.SetFinalAmount(state.transaction))
            }
        }

        private fun onInstallmentSelected(state: InstallmentSelected) {
            eventsLoop.cancel(taskTag)

            val transaction = state.transaction.mutate(installmentOption = state.option)
            reader.command(InstallmentManager.Command.SetFinalAmount(transaction))
        }

        private fun onTransactionFinished() {
            eventsLoop.cancel(taskTag)
        }

        private fun onWaitingForInstallment(state: WaitingForInstallment) {
            // If no selection, approval or decline cancels this within five minutes, the
            // transaction is failed with an installments timeout.
            eventsLoop.schedule(taskTag, 5, TimeUnit.MINUTES) {
                reader.command(InstallmentManager.Command.Failed(state.transaction.id, TransactionFailureReason.InstallmentsTimeout(translations)))
            }
        }

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is HasGratuityValue -> onHasGratuityValue(state)
                    is InstallmentSelected -> onInstallmentSelected(state)
                    is TransactionReaderStates.Approved,
                    is TransactionReaderStates.Declined,
                    -> onTransactionFinished()
                    is WaitingForInstallment -> onWaitingForInstallment(state)
                    else -> Unit
                }
            }
        }

        fun register() = reader.state.addObserver(readerStateObserver, eventsLoop)

        fun unregister() = reader.state.removeObserver(readerStateObserver)
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // The duplicate check and insert happen together under the lock, and the state observer is
        // attached after the lock is released; a repeated tag throws AssertionError.
        val observer = synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            ReaderStateObserver(tag, reader, eventsLoop, translations).also { observers[tag] = it }
        }
        observer.register()
    }

    /**
     * Removes under the lock and detaches outside it; an unknown tag does nothing.
     */
    override fun forget(tag: String) = synchronized(this) { observers.remove(tag) }?.unregister() ?: Unit
}
