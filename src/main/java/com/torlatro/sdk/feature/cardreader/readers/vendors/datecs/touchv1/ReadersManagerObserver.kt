/*
 * Registers the integrated Datecs touch reader with the readers manager when the manager reports
 * no readers, or a reader list without one. On such a state it builds a fixed CardReaderInfo for a
 * contactless-only integrated reader. It saves that info under info.tag with a reader made by the
 * factory; any other state is ignored.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

internal class ReadersManagerObserver(
    private val info: DatecsReaderTouchV1Info,
    private val readersManager: ReadersManager,
    private val factory: () -> Reader,
) : StateObserver<ReadersManager.State> {

    override fun onNext(state: ReadersManager.State) {
        when (state) {
            is ReadersManager.State.Empty -> Unit
            is ReadersManager.State.HasReaders -> when {
                // Skips when a touch reader is already listed, so repeated emissions do not save
                // it again or call the factory.
                state.readers.any { it.info.model == ReaderModel.DatecsTouchV1 } -> return
                else -> Unit
            }
            else -> return
        }

        val readerInfo = CardReaderInfo(
            model = ReaderModel.DatecsTouchV1,
            name = info.name,
            color = ReaderColor.Unknown,
            serial = "",
            capabilities = ReaderCapabilities(
                hasMagstripe = false,
                hasContactless = true,
                hasGratuitySupport = false,
                isIntegratedReader = true,
                hasBarcodeScanner = false,
            ),
            software = ReaderSoftwareInfo(0, "", "")
        )

        // The factory runs only here, so a Reader is created only when an entry is saved.
        readersManager.action(
            ReadersManager.Action.Save(info.tag, readerInfo, factory())
        )
    }
}
