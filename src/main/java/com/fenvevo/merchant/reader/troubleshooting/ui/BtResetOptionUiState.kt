/*
 * Holds the single UI model that a reset-option screen renders from.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

internal data class BtResetOptionUiState(
    val btResetOptionUiModel: BtResetOptionUiModel,
)
