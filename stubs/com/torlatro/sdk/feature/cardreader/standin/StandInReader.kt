package com.torlatro.sdk.feature.cardreader.standin

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.feature.cardreader.payment.CardPaymentApp
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageState
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageState
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.offline.toOfflineReceiptData
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent

/**
 * Stand-in for a card reader (a device that can't be had), at the Reader seam: a contactless
 * reader that goes through the states of a card payment as the payment engine commands it. A card
 * is tapped with [tap] (its data in hex, as the backend knows the card); the reader sends that
 * data to the backend, runs the backend's commands on the card and reports what the card answered.
 * A card with several payment applications has the data of each; the reader asks which one pays.
 * A tip that the cardholder keys in is given with [tip] and answers the reader's gratuity request.
 * As a V3 reader ([model]) it supports store and forward: an offline payment is authorised by the
 * card on the reader, which reports it in an event (the card's data, the amount, and what the
 * receipt shows) that the payment engine checks and stores.
 * It has no screen: the messages it is asked to show are only taken as shown.
 */
class StandInReader(
    model: ReaderModel = ReaderModel.DatecsV2,
    val info: CardReaderInfo = CardReaderInfo(
        model, "Stand-in reader", ReaderColor.White, "SI-0001",
        ReaderCapabilities(hasMagstripe = false, hasContactless = true, hasGratuitySupport = true, isIntegratedReader = false, hasBarcodeScanner = false),
        ReaderSoftwareInfo(1, "1.0", "1.0"),
    ),
) : Reader {

    private var card: List<String> = emptyList()
    private var tip = 0L

    private val configuration: ReaderConfiguration = ReaderConfiguration.create(
        System.currentTimeMillis(), info.software, PinByPassSupported.NotSupported, ReaderSoftwareUpdate.UpToDate,
        mapOf(
            "FETCH_DESCRIPTORS" to NamedCommand.create(listOf(ParametrisedCommand.parse("80CA9F17", false)), null),
            "INIT_TRANSACTION" to NamedCommand.create(listOf(ParametrisedCommand.parse("80A80000", false)), "it"),
            "CAPTURE_GRATUITY" to NamedCommand.create(listOf(ParametrisedCommand.parse("0402000000", false)), null),
        ),
        if (info.model == ReaderModel.DatecsV3) StoreAndForwardSupported.Supported else StoreAndForwardSupported.NotSupported,
    )

    private val mutableState = MutableState.create<ReaderState>(Ready(stats(CardPresenceState.NotPresented)))

    override val state: State<ReaderState> = mutableState

    /** The cardholder taps a card (the data of each of its applications): the next transaction reads it. */
    fun tap(vararg cardData: String) {
        card = cardData.toList()
    }

    /** The cardholder will key in [amount] as the tip (as the gratuity style reads it) when the reader asks. */
    fun tip(amount: Long) {
        tip = amount
    }

    override fun command(command: ReaderCommand): Boolean {
        var taken = true
        mutableState.update { current ->
            next(current, command) ?: current.also { taken = false }
        }
        // Once the card is read, the reader asks which of its applications pays.
        mutableState.update { current -> (current as? CardRead)?.takeIf { it !is ChoosingApp }?.let { ChoosingApp(it.transaction, it.context, it.descriptors, it.data) } ?: current }
        return taken
    }

    private fun stats(presence: CardPresenceState): CardReaderStats = object : CardReaderStats {
        override val cardPresenceState = presence
        // Every state of this stub reports a fixed 80 per cent battery that is not charging, and a
        // reader that is up to date, whatever the reader has done.
        override val batteryState: ReaderBatteryState = ReaderBatteryState.NotCharging(80)
        override val updateStatus: ReaderUpdateStatus = ReaderUpdateStatus.UpToDate
    }

    private fun String.bytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** The card's answer to a command: the status word "9000" after the command's first byte. */
    private fun answer(command: ByteArray) = byteArrayOf(command.first(), 0x90.toByte(), 0x00)

    /**
     * The event of an offline authorisation, as a frame of reader command 0x0408: entry mode
     * contactless (0xCF), no cardholder verification (0xC8), the receipt's data (0xD6: the Visa
     * application, clear verification results, the length and last four digits of the card's number, its label), the
     * amount (0x9F02) and the card's data (0x5A).
     */
    private fun offlineEvent(card: ByteArray, amount: Long): ByteArray {
        fun tlv(tag: String, value: ByteArray) = tag.bytes() + value.size.toByte() + value
        val receipt = tlv("84", "A0000000031010".bytes()) + tlv("95", ByteArray(5)) + tlv("9B", ByteArray(2)) +
            tlv("D7", byteArrayOf((card.size * 2).toByte())) + tlv("D8", card.takeLast(2).toByteArray()) + tlv("50", "VISA".toByteArray())
        val data = tlv("CF", byteArrayOf(1)) + tlv("C8", byteArrayOf(4)) + tlv("D6", receipt) +
            tlv("9F02", "%012d".format(amount).bytes()) + tlv("5A", card)
        return CommandBuilder(0, 0x0408).data(data).build().rawData()
    }

    private fun next(current: ReaderState, command: ReaderCommand): ReaderState? {
        val tx = (current as? InTransaction)?.transaction
        return when (command) {
            is TransactionReaderCommands.Start -> if (current is Ready) Started(command.transaction) else null
            is GratuityManager.Command.RequestGratuity -> if (current is Started) Tipped(command.transaction, command.requestType, tip) else null
            is GratuityManager.Command.SetGratuityValue -> if (current is Started || current is Tipped) GratuitySettled(command.transaction) else null
            is InstallmentManager.Command.WaitForInstallment -> (current as? GratuitySettled)?.let { Instalments(it.transaction, command.options) }
            is InstallmentManager.Command.SelectInstallment -> (current as? Instalments)?.let { InstalmentChosen(it.transaction, command.option) }
            is InstallmentManager.Command.SetFinalAmount ->
                if (current is GratuitySettled || current is InstalmentChosen) FinalAmount(command.transaction) else null
            is DatecsDescriptorsFetcherCommands.SetBatch -> tx?.let { Descriptors(it, command.commands, emptyList()) }
            is DatecsDescriptorsFetcherCommands.RunCommand ->
                (current as? Descriptors)?.let { it.copy(results = it.results + answer(command.command.build())) }
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> tx?.let { HasDescriptors(it, command.descriptors) }
            is DatecsDescriptorsFetcherCommands.Failed -> tx?.let { Declined(it, command.reason, null) }
            is DatecsTransactionsInitializer.Command.RunCommand -> {
                val descriptors = (current as? HasDescriptors)?.descriptors ?: return null
                val data = card.ifEmpty { return null }
                card = emptyList()
                if (data.size > 1) CardRead(tx!!, command.context, descriptors, data) else Confirmed(tx!!, command.context, listOf(data[0].bytes()), descriptors)
            }
            is TransactionsInitializer.Command.SelectExtApp ->
                (current as? ChoosingApp)?.let { Confirmed(it.transaction, it.context, listOf(it.data[command.appId - 1].bytes()), it.descriptors) }
            is DatecsTransactionsInitializer.Command.RequestAuth ->
                (current as? Confirmed)?.let { Required(it.transaction, command.config, command.response) }
            is DatecsTransactionsInitializer.Command.Failed -> tx?.let { Declined(it, command.reason, null) }
            is TransactionAuthorizerReaderCommand.Batch ->
                tx?.let { AuthBatch(it, command.transactionConfig, command.commands, emptyList(), command.approvedPayload, command.declinedPayload) }
            is TransactionAuthorizerReaderCommand.RunCommand ->
                (current as? AuthBatch)?.let { it.copy(results = it.results + answer(command.command.build())) }
            is TransactionAuthorizerReaderCommand.BatchDone ->
                (current as? AuthBatch)?.let { Validating(it.transaction, it.transactionConfig, it.results) }
            is TransactionAuthorizerReaderCommand.Failed -> tx?.let { Declined(it, command.reason, (current as? Authorizing)?.transactionConfig) }
            // Offline, the card authorises the payment on the reader, which reports the event; the
            // payment engine has it parsed, checks it, stores the payment and approves it.
            is TransactionAuthorizerReaderCommand.FinishOfflineAuth -> (current as? Required)?.let {
                OfflineCompleted(it.transaction, command.transactionConfig, listOf(offlineEvent(command.onlineAuthEvent!!.first(), it.transaction.amount)))
            }
            is TransactionAuthorizerReaderCommand.OfflineParseOnlineAuthEvent -> (current as? OfflineCompleted)?.let {
                OfflineParsed(it.transaction, it.transactionConfig, it.onlineAuthEvent, it.onlineAuthEvent.first().toOfflineReceiptData())
            }
            is TransactionReaderCommands.Approved -> (current as? OfflineParsed)?.let { Approved(it.transaction, it.transactionConfig, command.payload) }
            is TransactionValidatorStateReaderCommand.SetValidated ->
                (current as? Validating)?.let { Approved(it.transaction, it.transactionConfig, command.payload) }
            is TransactionValidatorStateReaderCommand.Failed -> tx?.let { Declined(it, command.reason, (current as? Validating)?.transactionConfig) }
            is TransactionApprovedMessageCommand.ShowApprovedMessage ->
                (current as? Approved)?.let { ShowingApproved(it.transaction, it.transactionConfig, it.payload) }
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> when (current) {
                is Approved -> ApprovedShown(current.transaction, current.transactionConfig, current.payload)
                is ShowingApproved -> ApprovedShown(current.transaction, current.transactionConfig, current.payload)
                else -> null
            }
            is RemoveCardCommand.SetCardIsRemoved -> (current as? AfterApproval)?.let { CardRemoved(it.transaction, it.transactionConfig, it.payload) }
            is ThankYouMessageCommand.ShowThankYouMessage -> (current as? AfterApproval)?.let { ThankYou(it.transaction, it.transactionConfig, it.payload) }
            is TransactionReaderCommands.Cancel -> tx?.let { Declined(it, command.reason, null) }
            is TransactionReaderCommands.Complete -> when (current) {
                is AfterApproval -> Completing(current.transaction, current.transactionConfig, current.payload)
                is Declined -> Ready(stats(CardPresenceState.NotPresented))
                else -> null
            }
            // The readers manager stops a completed transaction: the reader is ready for the next.
            is ManagerReaderCommand.StopTransaction -> (current as? Completing)?.let { Ready(stats(CardPresenceState.NotPresented)) }
            is ReaderCommand.WakeUp -> current
            else -> null
        }
    }

    private open inner class InState(presence: CardPresenceState) {
        val info: CardReaderInfo get() = this@StandInReader.info
        val stats: CardReaderStats = stats(presence)
        val configuration: ReaderConfiguration get() = this@StandInReader.configuration
    }

    /** Connected, idle and configured, as a reader that is switched on. */
    private inner class Ready(stats: CardReaderStats) : InState(stats.cardPresenceState), ReaderState.Ready, TransactionReaderStates.ReadyForTransaction

    private abstract inner class InTransaction(override val transaction: TransactionInfo, presence: CardPresenceState) :
        InState(presence), TransactionReaderStates

    private inner class Started(transaction: TransactionInfo) : InTransaction(transaction, CardPresenceState.NotPresented), TransactionReaderStates.TransactionStarted

    private inner class Tipped(transaction: TransactionInfo, override val requestType: GratuityRequestType, override val gratuity: Long) :
        InTransaction(transaction, CardPresenceState.NotPresented), GratuityManager.State.GratuityProvided {
        override val status = GratuityManager.GratuityStatus.Ok
        override val tippingCompletedEvent: TippingCompletedEvent? = null
    }

    private inner class GratuitySettled(transaction: TransactionInfo) : InTransaction(transaction, CardPresenceState.NotPresented),
        GratuityManager.State.HasGratuityValue

    private inner class Instalments(transaction: TransactionInfo, override val options: List<InstallmentOption>) :
        InTransaction(transaction, CardPresenceState.NotPresented), InstallmentManager.State.WaitingForInstallment

    private inner class InstalmentChosen(transaction: TransactionInfo, override val option: InstallmentOption) :
        InTransaction(transaction, CardPresenceState.NotPresented), InstallmentManager.State.InstallmentSelected

    private inner class FinalAmount(transaction: TransactionInfo) : InTransaction(transaction, CardPresenceState.NotPresented),
        TransactionReaderStates.HasFinalAmount

    private inner class Descriptors(transaction: TransactionInfo, override val commands: List<ParametrisedCommand>, override val results: List<ByteArray>) :
        InTransaction(transaction, CardPresenceState.NotPresented), DatecsDescriptorsFetcherStates.Batch {
        fun copy(results: List<ByteArray>) = Descriptors(transaction, commands, results)
    }

    private inner class HasDescriptors(transaction: TransactionInfo, val descriptors: List<ByteArray>) :
        InTransaction(transaction, CardPresenceState.NotPresented), TransactionReaderStates.HasDescriptors

    /** A card with several applications is read. */
    private open inner class CardRead(transaction: TransactionInfo, val context: String, val descriptors: List<ByteArray>, val data: List<String>) :
        InTransaction(transaction, CardPresenceState.CtlsCardRead), TransactionReaderStates.Preparing

    /** The cardholder picks one of the card's applications (numbered from 1). */
    private inner class ChoosingApp(transaction: TransactionInfo, context: String, descriptors: List<ByteArray>, data: List<String>) :
        CardRead(transaction, context, descriptors, data), TransactionsInitializer.State.SelectExtApp {
        override val apps: List<CardPaymentApp> = data.indices.map { i ->
            object : CardPaymentApp {
                override val id = i + 1
                override val name = "Application ${i + 1}"
            }
        }
    }

    /** The tapped card is read: the reader reports it and asks for the authorisation. */
    private inner class Confirmed(
        transaction: TransactionInfo,
        override val context: String,
        override val response: List<ByteArray>,
        override val descriptors: List<ByteArray>,
    ) : InTransaction(transaction, CardPresenceState.CtlsCardRead), TransactionReaderStates.Preparing, DatecsTransactionsInitializer.State.TransactionConfirmed {
        override val method = PaymentMethod.Contactless
    }

    private abstract inner class Authorizing(transaction: TransactionInfo, override val transactionConfig: TransactionConfig) :
        InTransaction(transaction, CardPresenceState.CtlsCardRead), TransactionAuthorizerState

    private inner class Required(transaction: TransactionInfo, transactionConfig: TransactionConfig, override val response: List<ByteArray>) :
        Authorizing(transaction, transactionConfig), TransactionAuthorizerState.Required

    private inner class AuthBatch(
        transaction: TransactionInfo,
        transactionConfig: TransactionConfig,
        override val commands: List<ParametrisedCommand>,
        override val results: List<ByteArray>,
        override val approvedPayload: TransactionApprovedPayload?,
        override val declinedPayload: TransactionDeclinedPayload?,
    ) : Authorizing(transaction, transactionConfig), TransactionAuthorizerState.Batch {
        fun copy(results: List<ByteArray>) = AuthBatch(transaction, transactionConfig, commands, results, approvedPayload, declinedPayload)
    }

    private inner class OfflineCompleted(transaction: TransactionInfo, transactionConfig: TransactionConfig, override val onlineAuthEvent: List<ByteArray>) :
        Authorizing(transaction, transactionConfig), TransactionAuthorizerState.OfflineTxCompleted

    private inner class OfflineParsed(
        transaction: TransactionInfo,
        transactionConfig: TransactionConfig,
        override val onlineAuthEvent: List<ByteArray>,
        override val result: OfflineReceiptData?,
    ) : Authorizing(transaction, transactionConfig), TransactionAuthorizerState.OfflineParseOnlineAuthEventDone

    private inner class Validating(transaction: TransactionInfo, override val transactionConfig: TransactionConfig, override val response: List<ByteArray>) :
        InTransaction(transaction, CardPresenceState.CtlsCardRead), TransactionReaderStates.Validating

    /** After the approval: what the reader goes through until the payment is completed. */
    private abstract inner class AfterApproval(transaction: TransactionInfo, override val transactionConfig: TransactionConfig, override val payload: TransactionApprovedPayload) :
        InTransaction(transaction, CardPresenceState.NotPresented), TransactionApprovedMessageState, TransactionReaderStates.ApprovedMessage

    private inner class Approved(transaction: TransactionInfo, override val transactionConfig: TransactionConfig, override val payload: TransactionApprovedPayload) :
        InTransaction(transaction, CardPresenceState.NotPresented), TransactionReaderStates.Approved {
        override val isDetachedFromReader = false
    }

    private inner class ShowingApproved(transaction: TransactionInfo, transactionConfig: TransactionConfig, payload: TransactionApprovedPayload) :
        AfterApproval(transaction, transactionConfig, payload), TransactionApprovedMessageState.ShowingApprovedMessage

    private inner class ApprovedShown(transaction: TransactionInfo, transactionConfig: TransactionConfig, payload: TransactionApprovedPayload) :
        AfterApproval(transaction, transactionConfig, payload), TransactionApprovedMessageState.ApprovedMessageShown

    private inner class CardRemoved(transaction: TransactionInfo, transactionConfig: TransactionConfig, payload: TransactionApprovedPayload) :
        AfterApproval(transaction, transactionConfig, payload), RemoveCardState.CardIsRemoved

    private inner class ThankYou(transaction: TransactionInfo, transactionConfig: TransactionConfig, payload: TransactionApprovedPayload) :
        AfterApproval(transaction, transactionConfig, payload), ThankYouMessageState.ThankYouMessageShown

    private inner class Completing(transaction: TransactionInfo, val transactionConfig: TransactionConfig, override val payload: TransactionApprovedPayload) :
        InTransaction(transaction, CardPresenceState.NotPresented), TransactionReaderStates.Completing, TransactionReaderStates.Completed

    private inner class Declined(transaction: TransactionInfo, override val reason: TransactionFailureReason, override val transactionConfig: TransactionConfig?) :
        InTransaction(transaction, CardPresenceState.NotPresented), TransactionReaderStates.Declined
}
