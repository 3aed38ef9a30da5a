/*
 * Decides which troubleshooting screen follows the current one, using a fixed cycle in which
 * reader selection or reader-not-found leads to reset options, then to connection failure, then
 * back to reader selection.
 */
package com.fenvevo.merchant.reader.troubleshooting.usecase

import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingStep
import java.util.Objects
import javax.inject.Inject

internal class GetNextTroubleshootingStepUseCase @Inject constructor() {
    operator fun invoke(
        troubleshootingStep: TroubleshootingStep,
    ): TroubleshootingStep = when (troubleshootingStep) {
        TroubleshootingStep.READER_SELECTION,
        TroubleshootingStep.READER_NOT_FOUND,
        -> TroubleshootingStep.BT_RESET_OPTION
        TroubleshootingStep.BT_RESET_OPTION -> TroubleshootingStep.BT_CONNECTION_FAILURE
        TroubleshootingStep.BT_CONNECTION_FAILURE -> TroubleshootingStep.READER_SELECTION
    }.also {
        troubleshootingStep.toString()
        Objects.toString(it)
    }
}
