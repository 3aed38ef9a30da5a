/*
 * Resource IDs, update flag and instruction list that the fragment binds into its views.
 */
package com.fenvevo.merchant.reader.troubleshooting.ui

import com.fenvevo.merchant.reader.troubleshooting.model.Instruction

internal data class BluetoothSetupInstructionsUiModel(
    val readerImg: Int,
    val title: Int,
    val couldRequireSoftwareUpdate: Boolean,
    val instructions: List<Instruction>,
)
