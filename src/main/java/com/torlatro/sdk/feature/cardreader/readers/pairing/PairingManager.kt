/*
 * Public entry point for reader pairing. Callers obtain ReaderSettings through
 * createReaderSettings. Code in this module builds the manager through the internal companion
 * factory, which passes every collaborator straight to PairingManagerImpl. The user configuration
 * arrives as a State whose value may be null.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import android.content.Context
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

public interface PairingManager {
    public fun createReaderSettings(): ReaderSettings

    companion object {
        /**
         * Internal visibility limits construction to this module.
         * readerConnectionAvailabilityChecker is the only nullable dependency, and it is passed on
         * unchanged.
         */
        internal fun create(
            context: Context,
            readersManager: ReadersManager,
            analytics: Analytics,
            keysStorage: EncryptionKeysStorage,
            bluetooth: Bluetooth,
            userConfig: State<UserConfig?>,
            eventsLoop: EventsLoop,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
            usbManager: UsbManager,
            v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
            transactionsManager: TransactionsManager
        ): PairingManager {
            // Named arguments tie each of the eleven parameters to the constructor parameter of
            // the same name, so the argument order here does not matter.
            return PairingManagerImpl(
                context = context,
                readersManager = readersManager,
                analytics = analytics,
                keysStorage = keysStorage,
                bluetooth = bluetooth,
                userConfig = userConfig,
                eventsLoop = eventsLoop,
                readerConnectionAvailabilityChecker = readerConnectionAvailabilityChecker,
                usbManager = usbManager,
                v3ReaderBetaFlagManager = v3ReaderBetaFlagManager,
                transactionsManager = transactionsManager
            )
        }
    }
}
