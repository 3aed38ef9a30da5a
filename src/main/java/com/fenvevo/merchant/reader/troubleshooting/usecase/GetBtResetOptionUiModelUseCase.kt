/*
 * Builds the model for the screen that offers ways to reset Bluetooth after a reader could not be
 * found. invoke pairs a title chosen by reader type with a fixed description and an ordered option
 * list. The list always starts with a phone or tablet option and adds a reader-specific option
 * only for THREE_G, SOLO and AIR. The same hasBluetoothOnDeviceBeenReset flag goes both into the
 * model and into the device option.
 */
package com.fenvevo.merchant.reader.troubleshooting.usecase

import androidx.annotation.StringRes
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.troubleshooting.model.BtResetOption
import com.fenvevo.merchant.reader.troubleshooting.ui.BtResetOptionUiModel
import javax.inject.Inject

class GetBtResetOptionUiModelUseCase @Inject constructor() {

    @StringRes
    private fun getTitle(
        readerType: Reader.Type,
    ): Int = when (readerType) {
        // THREE_G and SOLO get the turn-off-and-on title; AIR and every other type get the reset
        // title.
        Reader.Type.THREE_G,
        Reader.Type.SOLO,
        -> R.string.sumup_turn_bluetooth_off_on
        Reader.Type.PIN_PLUS,
        Reader.Type.PIN_PLUS_LITE,
        Reader.Type.AIR,
        Reader.Type.AIR_LITE,
        Reader.Type.PIN_PLUS_CLESS,
        Reader.Type.SOLO_UL,
        -> R.string.sumup_reset_bluetooth
    }

    private fun getBtResetOptions(
        readerType: Reader.Type,
        isTablet: Boolean,
        hasBluetoothOnDeviceBeenReset: Boolean,
    ): List<BtResetOption> {
        // The form factor decides only which device option is used; both kinds carry the same
        // reset flag.
        val device = if (isTablet) {
            BtResetOption.Tablet(
                hasBluetoothOnDeviceBeenReset = hasBluetoothOnDeviceBeenReset,
            )
        } else {
            BtResetOption.Phone(
                hasBluetoothOnDeviceBeenReset = hasBluetoothOnDeviceBeenReset,
            )
        }

        // The device option is always first; for example, SOLO on a phone gives [Phone, Solo],
        // while PIN_PLUS on a tablet gives only [Tablet].
        return when (readerType) {
            Reader.Type.THREE_G -> listOf(device, BtResetOption.ThreeG)
            Reader.Type.SOLO -> listOf(device, BtResetOption.Solo)
            Reader.Type.PIN_PLUS,
            Reader.Type.PIN_PLUS_LITE,
            Reader.Type.AIR_LITE,
            Reader.Type.PIN_PLUS_CLESS,
            Reader.Type.SOLO_UL,
            -> listOf(device)
            Reader.Type.AIR -> listOf(device, BtResetOption.Air)
        }
    }

    /**
     * The flag is passed twice, once on the model and once inside the device option, so both
     * report the same value.
     */
    operator fun invoke(
        readerType: Reader.Type,
        isTablet: Boolean,
        hasBluetoothOnDeviceBeenReset: Boolean,
    ): BtResetOptionUiModel = BtResetOptionUiModel(
        title = getTitle(readerType),
        description = R.string.sumup_could_not_find_your_reader,
        hasBluetoothOnDeviceBeenReset = hasBluetoothOnDeviceBeenReset,
        resetOptions = getBtResetOptions(
            readerType = readerType,
            isTablet = isTablet,
            hasBluetoothOnDeviceBeenReset = hasBluetoothOnDeviceBeenReset,
        ),
    )
}
