/*
 * Builds the model for the screen shown when a Bluetooth connection to a reader fails, with a
 * fixed title and description and an image chosen by reader type. The when covers every listed
 * type, so invoke never returns null, and adding a Reader.Type constant forces a new branch here.
 */
package com.fenvevo.merchant.reader.troubleshooting.usecase

import androidx.annotation.DrawableRes
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.ui.BtConnectionFailureUiModel
import javax.inject.Inject

internal class GetBtConnectionFailureUiModelUseCase @Inject constructor() {

    @DrawableRes
    private fun getReaderImage(
        reader: TroubleshootedReader,
    ): Int = when (reader.readerType) {
        // THREE_G, SOLO and AIR each have their own image.
        Reader.Type.THREE_G -> R.drawable.sumup_troubleshooting_not_found_three_g
        // These five types share one image.
        Reader.Type.PIN_PLUS,
        Reader.Type.PIN_PLUS_LITE,
        Reader.Type.AIR_LITE,
        Reader.Type.PIN_PLUS_CLESS,
        Reader.Type.SOLO_UL,
        -> R.drawable.sumup_troubleshooting_not_found_solo_lite
        Reader.Type.SOLO -> R.drawable.sumup_troubleshooting_not_found_solo
        Reader.Type.AIR -> R.drawable.sumup_troubleshooting_not_found_air
    }

    operator fun invoke(
        reader: TroubleshootedReader,
    ): BtConnectionFailureUiModel = BtConnectionFailureUiModel(
        title = R.string.sumup_bt_connection_failure_title,
        description = R.string.sumup_bt_connection_failure_description,
        readerImg = getReaderImage(reader),
    )
}
