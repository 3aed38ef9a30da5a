/*
 * Defines one reader's observer: it exposes the reader and its CardReaderState and is driven by
 * actions for reader or transactions-manager state changes, destruction and reconnection. The
 * factory builds the implementation from the tag, info, storage, translations, analytics reporter,
 * event loop and transactions manager.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.storage.ReadersStorage
import com.torlatro.sdk.feature.cardreader.readers.update.ReaderUpdateAnalyticsReporter

internal interface CardReaderStateObserver {
    val state: State<CardReaderState>

    /**
     * The available-readers holder looks observers up by tag and takes this Reader for each listed
     * reader.
     */
    val reader: Reader

    sealed class Action {
        class StateChanged(val state: ReaderState) : Action()
        class TransactionsManagerStateChanged(val state: TransactionsManager.State) : Action()
        object Destroy : Action()
        object Reconnect : Action()
    }

    /**
     * Single entry point through which all four Action kinds are delivered.
     */
    fun action(action: Action)

    companion object Factory {
        fun create(
            tag: String,
            info: CardReaderInfo,
            reader: Reader,
            storage: ReadersStorage,
            translations: Translations,
            reporter: ReaderUpdateAnalyticsReporter,
            eventsLoop: EventsLoop,
            transactionsManager: TransactionsManager
        ): CardReaderStateObserver = CardReaderStateObserverImpl(
            tag, info, reader, storage, translations, reporter, eventsLoop, transactionsManager
        )
    }
}
