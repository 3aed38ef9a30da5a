/*
 * Builds the screen model that tells the user how to reset Bluetooth on a reader. invoke first
 * checks canBluetoothBeReset, then picks a title and an image, and builds a model only when an
 * image exists, pairing it with the step list for the same reader type. Only THREE_G, SOLO and AIR
 * have an image, so every other type yields null, as does any type the check rejects. The class
 * keeps no state, so one instance can serve any number of calls.
 */
package com.fenvevo.merchant.reader.troubleshooting.usecase

import androidx.annotation.StringRes
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.models.extensions.canBluetoothBeReset
import com.fenvevo.merchant.reader.troubleshooting.model.Instruction
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothResetInstructionsUiModel
import java.util.Objects
import javax.inject.Inject

class GetBluetoothResetInstructionsUiModelUseCase @Inject constructor() {

    /**
     * Returns a drawable only for the three types that also have reset steps; the other five
     * return null, which invoke turns into a null model.
     */
    private fun getReaderImage(
        reader: TroubleshootedReader,
    ): Int? = when (reader.readerType) {
        Reader.Type.THREE_G -> R.drawable.sumup_troubleshooting_bt_setup_three_g
        Reader.Type.SOLO -> R.drawable.sumup_troubleshooting_bt_help_solo
        Reader.Type.AIR -> R.drawable.sumup_troubleshooting_bt_help_air
        Reader.Type.PIN_PLUS,
        Reader.Type.PIN_PLUS_LITE,
        Reader.Type.AIR_LITE,
        Reader.Type.PIN_PLUS_CLESS,
        Reader.Type.SOLO_UL,
        -> {
            Objects.toString(reader.readerType)
            null
        }
    }

    /**
     * Steps are listed in display order; the second THREE_G step passes only a title. The five
     * types with no steps are the same five with no image.
     */
    private fun getReaderBluetoothResetInstructions(
        reader: TroubleshootedReader,
    ): List<Instruction> = when (reader.readerType) {
        Reader.Type.THREE_G -> listOf(
            Instruction(
                description = R.string.sumup_bt_reset_instruction_three_g_1_description,
                title = R.string.sumup_bt_reset_instruction_three_g_1_title,
            ),
            Instruction(
                title = R.string.sumup_bt_reset_instruction_three_g_2_title,
            ),
            Instruction(
                description = R.string.sumup_bt_reset_instruction_three_g_3_description,
                title = R.string.sumup_bt_reset_instruction_three_g_3_title,
            ),
            Instruction(
                description = R.string.sumup_bt_reset_instruction_three_g_4_description,
                title = R.string.sumup_bt_reset_instruction_three_g_4_title,
            ),
        )
        Reader.Type.SOLO -> listOf(
            Instruction(
                description = R.string.sumup_bt_reset_instruction_solo_1_description,
                title = R.string.sumup_bt_reset_instruction_solo_1_title,
            ),
            Instruction(
                description = R.string.sumup_bt_reset_instruction_solo_2_description,
                title = R.string.sumup_bt_reset_instruction_solo_2_title,
            ),
        )
        Reader.Type.AIR -> listOf(
            Instruction(
                description = R.string.sumup_bt_reset_instruction_air_1_description,
                title = R.string.sumup_bt_reset_instruction_air_1_title,
            ),
            Instruction(
                description = R.string.sumup_bt_reset_instruction_air_2_description,
                title = R.string.sumup_bt_reset_instruction_air_2_title,
            ),
            Instruction(
                description = R.string.sumup_bt_reset_instruction_air_3_description,
                title = R.string.sumup_bt_reset_instruction_air_3_title,
            ),
        )
        // Returns no steps for the five types that getReaderImage also maps to null.
        Reader.Type.PIN_PLUS,
        Reader.Type.PIN_PLUS_LITE,
        Reader.Type.AIR_LITE,
        Reader.Type.PIN_PLUS_CLESS,
        Reader.Type.SOLO_UL,
        -> emptyList()
    }

    @StringRes
    private fun getTitle(
        reader: TroubleshootedReader,
    ): Int = when (reader.readerType) {
        // AIR is the only type titled as a Bluetooth reset; THREE_G, SOLO and every other type get
        // the turn-off-and-on title.
        Reader.Type.AIR -> R.string.sumup_reset_bluetooth_on_reader
        else -> R.string.sumup_turn_bluetooth_off_on_on_reader
    }

    operator fun invoke(
        reader: TroubleshootedReader,
    ): BluetoothResetInstructionsUiModel? {
        // The capability check runs before any lookup, so a rejected type returns null even when
        // it has an image and steps here.
        if (!reader.readerType.canBluetoothBeReset()) {
            Objects.toString(reader.readerType)
            return null
        }

        // The title is resolved before the image check, but it is used only when an image is
        // found.
        val title = getTitle(reader)
        val image = getReaderImage(reader)

        // For AIR this yields the air image, the reset title, three steps and
        // couldRequireSoftwareUpdate false; for SOLO it yields the solo image, the turn-off-and-on
        // title, two steps and true.
        return if (image != null) {
            val instructions = getReaderBluetoothResetInstructions(reader)

            // couldRequireSoftwareUpdate is true only for SOLO.
            BluetoothResetInstructionsUiModel(
                readerImg = image,
                title = title,
                couldRequireSoftwareUpdate = reader.readerType == Reader.Type.SOLO,
                instructions = instructions,
            )
        } else {
            // A type that passes the capability check but has no image still produces no model.
            null
        }
    }
}
