/*
 * Declares the host's methods for showing each troubleshooting step. Each method is given the
 * reader concerned, where the flow began, or both.
 */
package com.fenvevo.merchant.reader.troubleshooting

import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingCaller

/**
 * The steps of the Bluetooth troubleshooting flow that its host shows.
 */
interface Navigation {
    fun showBtConnectionFailureStep(troubleshootedReader: TroubleshootedReader)

    fun showBtResetOptionStep(troubleshootedReader: TroubleshootedReader)

    /**
     * The not-found and reader-selection steps also receive the caller.
     */
    fun showReaderNotFoundStep(caller: TroubleshootingCaller, troubleshootedReader: TroubleshootedReader)

    fun showReaderSelectionStep(caller: TroubleshootingCaller)
}
