/*
 * Provides a lazily created "Transaction" logger on Log's companion and two lookups on
 * Transaction.State that return the selected reader's info or its Reader object from whichever
 * state variant holds it. Each lookup is an exhaustive when over the state variants. A caller can
 * ask any state without checking its type first. It gets null for the early states before a reader
 * is chosen and for NoReaderAvailable. The two lookups differ in one case: BluetoothDisabled
 * yields reader info but no Reader.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Reader

/**
 * Resolved on the first read of Log.transaction and reused after that, so the "Transaction" logger
 * is looked up at most once.
 */
private val transactionDelegate = lazy { Log["Transaction"] }

/**
 * Transaction logger
 */
public val Log.Companion.transaction: Log by transactionDelegate

/**
 * Declared private and const, so it is a compile-time Int of 20 visible only inside this file.
 */
private const val READER_WAITING_TIMEOUT_SEC = 20

/**
 * Returns the state's readerInfo, or null for Initial, LoadingPaymentInfo, LoadingReaders,
 * SelectReader and NoReaderAvailable. The when has no else branch, so the compiler rejects it
 * until every new State variant is given a branch here. Because of that, a new state must be
 * sorted explicitly into carrying reader info or not. For example, a WaitingReaderConnected state
 * returns its readerInfo, while a SelectReader state returns null even though a reader list may
 * already be loaded.
 */
internal fun Transaction.State.readerInfoOrNull(): SelectedReaderInfo? =
    when (this) {
        is Transaction.State.Initial -> null
        is Transaction.State.LoadingPaymentInfo -> null
        is Transaction.State.LoadingReaders -> null
        is Transaction.State.SelectReader -> null
        is Transaction.State.BluetoothDisabled -> readerInfo
        is Transaction.State.ReservingReader -> readerInfo
        is Transaction.State.WaitingReaderConnected -> readerInfo
        is Transaction.State.WaitingReaderTurnedOn -> readerInfo
        is Transaction.State.ReaderUpdating -> readerInfo
        is Transaction.State.UpdateFailed -> readerInfo
        is Transaction.State.ReaderRebooting -> readerInfo
        is Transaction.State.WakingUpReader -> readerInfo
        is Transaction.State.SelectInstallment -> readerInfo
        is Transaction.State.SelectingInstallment -> readerInfo
        is Transaction.State.Preparing -> readerInfo
        is Transaction.State.WaitingForGratuity -> readerInfo
        is Transaction.State.GratuityNotSupported -> readerInfo
        is Transaction.State.CancelingGratuity -> readerInfo
        is Transaction.State.SelectingGratuity -> readerInfo
        is Transaction.State.WrongGratuityValue -> readerInfo
        is Transaction.State.Initializing -> readerInfo
        is Transaction.State.PresentCard -> readerInfo
        is Transaction.State.CardPresented -> readerInfo
        is Transaction.State.PreparingAccessibilityConfiguration -> readerInfo
        is Transaction.State.AccessibilityConfiguration -> readerInfo
        is Transaction.State.ConfiguringAccessibilityMode -> readerInfo
        is Transaction.State.CancelingAccessibilityMode -> readerInfo
        is Transaction.State.PaymentAppList -> readerInfo
        is Transaction.State.SelectingPaymentApp -> readerInfo
        is Transaction.State.PinEntrance -> readerInfo
        is Transaction.State.WrongPinEntered -> readerInfo
        is Transaction.State.Authorizing -> readerInfo
        is Transaction.State.RequireSignature -> readerInfo
        is Transaction.State.UploadingSignature -> readerInfo
        is Transaction.State.NoReaderAvailable -> null
        is Transaction.State.RemoveCard -> readerInfo
        is Transaction.State.Canceling -> readerInfo
        is Transaction.State.Approved -> readerInfo
        is Transaction.State.Completed -> readerInfo
        is Transaction.State.Failed -> readerInfo
        is Transaction.State.CompletingFailedTransaction -> readerInfo
    }

/**
 * Same shape as readerInfoOrNull, but returns the Reader itself, and BluetoothDisabled maps to
 * null here while it still maps to its readerInfo there. So for a BluetoothDisabled state,
 * readerInfoOrNull() is that state's readerInfo but readerOrNull() is null. Code that needs a
 * Reader to talk to must therefore use this function and not infer one from the info. Like its
 * twin, it has no else branch, so adding a State variant forces an explicit choice here too.
 */
internal fun Transaction.State.readerOrNull(): Reader? =
    when (this) {
        is Transaction.State.Initial -> null
        is Transaction.State.LoadingPaymentInfo -> null
        is Transaction.State.LoadingReaders -> null
        is Transaction.State.SelectReader -> null
        is Transaction.State.BluetoothDisabled -> null
        is Transaction.State.ReservingReader -> reader
        is Transaction.State.WaitingReaderConnected -> reader
        is Transaction.State.WaitingReaderTurnedOn -> reader
        is Transaction.State.ReaderUpdating -> reader
        is Transaction.State.UpdateFailed -> reader
        is Transaction.State.ReaderRebooting -> reader
        is Transaction.State.WakingUpReader -> reader
        is Transaction.State.SelectInstallment -> reader
        is Transaction.State.SelectingInstallment -> reader
        is Transaction.State.Preparing -> reader
        is Transaction.State.WaitingForGratuity -> reader
        is Transaction.State.GratuityNotSupported -> reader
        is Transaction.State.CancelingGratuity -> reader
        is Transaction.State.SelectingGratuity -> reader
        is Transaction.State.WrongGratuityValue -> reader
        is Transaction.State.Initializing -> reader
        is Transaction.State.PresentCard -> reader
        is Transaction.State.CardPresented -> reader
        is Transaction.State.PreparingAccessibilityConfiguration -> reader
        is Transaction.State.AccessibilityConfiguration -> reader
        is Transaction.State.ConfiguringAccessibilityMode -> reader
        is Transaction.State.CancelingAccessibilityMode -> reader
        is Transaction.State.PaymentAppList -> reader
        is Transaction.State.SelectingPaymentApp -> reader
        is Transaction.State.PinEntrance -> reader
        is Transaction.State.WrongPinEntered -> reader
        is Transaction.State.Authorizing -> reader
        is Transaction.State.RequireSignature -> reader
        is Transaction.State.UploadingSignature -> reader
        is Transaction.State.NoReaderAvailable -> null
        is Transaction.State.RemoveCard -> reader
        is Transaction.State.Canceling -> reader
        is Transaction.State.Approved -> reader
        is Transaction.State.Completed -> reader
        is Transaction.State.Failed -> reader
        is Transaction.State.CompletingFailedTransaction -> reader
    }
