/*
 * Builds the screen model that tells the user how to turn Bluetooth on for a reader. invoke gates
 * on canBluetoothBeTurnedOff, looks up an image, and builds a model only when an image exists,
 * pairing it with that type's step list and a fixed title. Only SOLO and THREE_G have an image
 * here; AIR does have one for the reset flow but gets null in this flow. Every other case returns
 * null.
 */
package com.fenvevo.merchant.reader.troubleshooting.usecase

import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.models.extensions.canBluetoothBeTurnedOff
import com.fenvevo.merchant.reader.troubleshooting.model.Instruction
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.ui.BluetoothSetupInstructionsUiModel
import java.util.Objects
import javax.inject.Inject

internal class GetBluetoothSetupInstructionsUiModelUseCase @Inject constructor() {
    /**
     * Only SOLO and THREE_G map to a drawable; AIR and the other five return null, so invoke gives
     * no model for them.
     */
    private fun getReaderImage(
        reader: TroubleshootedReader,
    ): Int? = when (reader.readerType) {
        Reader.Type.SOLO -> R.drawable.sumup_troubleshooting_bt_help_solo
        Reader.Type.THREE_G -> R.drawable.sumup_troubleshooting_bt_setup_three_g
        Reader.Type.PIN_PLUS,
        Reader.Type.PIN_PLUS_LITE,
        Reader.Type.AIR,
        Reader.Type.AIR_LITE,
        Reader.Type.PIN_PLUS_CLESS,
        Reader.Type.SOLO_UL,
        -> {
            Objects.toString(reader.readerType)
            null
        }
    }

    /**
     * Steps are listed in display order; THREE_G steps 2 and 4 pass only a title, and SOLO has
     * three steps that each have a title and a description.
     */
    private fun getReaderBluetoothSetupInstructions(
        reader: TroubleshootedReader,
    ): List<Instruction> = when (reader.readerType) {
        Reader.Type.THREE_G -> listOf(
            Instruction(
                description = R.string.sumup_bt_setup_instruction_three_g_1_description,
                title = R.string.sumup_bt_setup_instruction_three_g_1_title,
            ),
            Instruction(
                title = R.string.sumup_bt_setup_instruction_three_g_2_title,
            ),
            Instruction(
                description = R.string.sumup_bt_setup_instruction_three_g_3_description,
                title = R.string.sumup_bt_setup_instruction_three_g_3_title,
            ),
            Instruction(
                title = R.string.sumup_bt_setup_instruction_three_g_4_title,
            ),
        )
        Reader.Type.SOLO -> listOf(
            Instruction(
                description = R.string.sumup_bt_setup_instruction_solo_1_description,
                title = R.string.sumup_bt_setup_instruction_solo_1_title,
            ),
            Instruction(
                description = R.string.sumup_bt_setup_instruction_solo_2_description,
                title = R.string.sumup_bt_setup_instruction_solo_2_title,

            ),
            Instruction(
                description = R.string.sumup_bt_setup_instruction_solo_3_description,
                title = R.string.sumup_bt_setup_instruction_solo_3_title,

            ),
        )
        // Returns no steps for the same six types that getReaderImage maps to null.
        Reader.Type.PIN_PLUS,
        Reader.Type.PIN_PLUS_LITE,
        Reader.Type.AIR,
        Reader.Type.AIR_LITE,
        Reader.Type.PIN_PLUS_CLESS,
        Reader.Type.SOLO_UL,
        -> emptyList()
    }

    operator fun invoke(
        reader: TroubleshootedReader,
    ): BluetoothSetupInstructionsUiModel? {
        // Types rejected by the capability check return null before any image or step lookup.
        if (!reader.readerType.canBluetoothBeTurnedOff()) {
            Objects.toString(reader.readerType)
            return null
        }

        val image = getReaderImage(reader)

        // For THREE_G this gives the three_g setup image, four steps and
        // couldRequireSoftwareUpdate false; SOLO gives three steps and true.
        return if (image != null) {
            val instructions = getReaderBluetoothSetupInstructions(reader)
            // The title is the same for every reader; only the image, the steps and the update
            // flag depend on the type.
            BluetoothSetupInstructionsUiModel(
                readerImg = image,
                title = R.string.sumup_troubleshooting_how_to_turn_on_bluetooth,
                couldRequireSoftwareUpdate = reader.readerType == Reader.Type.SOLO,
                instructions = instructions,
            )
        } else {
            // A type that passes the check but has no image still produces no model.
            null
        }
    }
}
