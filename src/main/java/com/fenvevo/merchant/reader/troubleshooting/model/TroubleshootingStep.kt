/*
 * Troubleshooting steps, each with a matching show method in Navigation.
 */
package com.fenvevo.merchant.reader.troubleshooting.model

/**
 * The steps the troubleshooting flow can open at.
 */
enum class TroubleshootingStep {
    READER_SELECTION,
    READER_NOT_FOUND,
    BT_RESET_OPTION,
    BT_CONNECTION_FAILURE,
}
