/*
 * Chooses the image, title, description and buttons shown when a card reader cannot be found
 * during troubleshooting, and packs them into a ReaderNotFoundUiModel. The invoke operator asks
 * each private helper for one resource id, then picks the model variant by whether the reader has
 * a serial number. The helpers test that same flag, so the chosen variant and its resources agree.
 * The class holds no state, so one instance can serve any number of calls.
 */
package com.fenvevo.merchant.reader.troubleshooting.usecase

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.models.Reader
import com.fenvevo.merchant.reader.models.extensions.canBluetoothBeTurnedOff
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingCaller
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderNotFoundUiModel
import javax.inject.Inject

class GetReaderNotFoundUiModelUseCase @Inject constructor() {

    @StringRes
    private fun getGenericReaderTitle(reader: TroubleshootedReader): Int {
        // A known serial number means a specific reader failed to connect, so the error dialog
        // header is used; otherwise the generic reader-not-found title is used.
        return when (reader.hasSerialNumber()) {
            true -> R.string.sumup_card_reader_error_dialog_header
            false -> R.string.sumup_troubleshooting_reader_not_found_default_case_title
        }
    }

    @StringRes
    private fun getReaderDescription(reader: TroubleshootedReader): Int {
        return when {
            // Dedicated troubleshooting or a known serial gets a reader-specific hint. For
            // example, a SOLO with no serial gets the SOLO Bluetooth text, while a SOLO with a
            // serial skips that branch and goes on to the Bluetooth check below.
            reader.hasDedicatedTroubleshooting() || reader.hasSerialNumber() -> when {
                reader.readerType == Reader.Type.SOLO && !reader.hasSerialNumber() ->
                    R.string.sumup_troubleshooting_turn_on_bluetooth_on_reader_description_solo
                reader.readerType.canBluetoothBeTurnedOff() ->
                    R.string.sumup_troubleshooting_turn_on_bluetooth_on_reader_description_generic
                else ->
                    R.string.sumup_troubleshooting_turn_on_reader_description
            }
            else -> R.string.sumup_troubleshooting_reader_not_found_default_case_description
        }
    }

    @DrawableRes
    private fun getReaderImage(reader: TroubleshootedReader): Int {
        // A known serial shows a failed-connection illustration and an unknown serial shows a help
        // illustration; in both cases any type besides the four listed falls back to the solo lite
        // image.
        return if (reader.hasSerialNumber()) {
            when (reader.readerType) {
                Reader.Type.SOLO -> R.drawable.sumup_troubleshooting_bt_connection_failed_solo
                Reader.Type.THREE_G -> R.drawable.sumup_troubleshooting_bt_connection_failed_three_g
                Reader.Type.AIR -> R.drawable.sumup_troubleshooting_bt_connection_failed_air
                Reader.Type.SOLO_UL ->
                    R.drawable.sumup_troubleshooting_bt_connection_failed_solo_lite
                else ->
                    R.drawable.sumup_troubleshooting_bt_connection_failed_solo_lite
            }
        } else {
            when (reader.readerType) {
                Reader.Type.SOLO -> R.drawable.sumup_troubleshooting_bt_help_solo
                Reader.Type.THREE_G -> R.drawable.sumup_troubleshooting_bt_help_three_g
                Reader.Type.AIR -> R.drawable.sumup_troubleshooting_bt_help_air
                Reader.Type.SOLO_UL ->
                    R.drawable.sumup_troubleshooting_bt_help_solo_lite
                else ->
                    R.drawable.sumup_troubleshooting_bt_help_solo_lite
            }
        }
    }

    @StringRes
    private fun getReaderTitle(reader: TroubleshootedReader): Int {
        return when {
            // Only readers with dedicated troubleshooting get the Bluetooth or power-on titles,
            // and only while their serial is unknown; every other reader defers to the generic
            // title.
            reader.hasDedicatedTroubleshooting() -> when {
                reader.hasSerialNumber() -> R.string.sumup_card_reader_error_dialog_header
                else -> when (reader.readerType.canBluetoothBeTurnedOff()) {
                    true -> R.string.sumup_troubleshooting_turn_on_bluetooth_on_reader_title
                    false -> R.string.sumup_troubleshooting_turn_on_reader_title
                }
            }
            else -> getGenericReaderTitle(reader)
        }
    }

    private fun isCheckoutBtnVisible(troubleshootingCaller: TroubleshootingCaller) =
        troubleshootingCaller == TroubleshootingCaller.CHECKOUT

    operator fun invoke(
        reader: TroubleshootedReader,
        troubleshootingCaller: TroubleshootingCaller
    ): ReaderNotFoundUiModel {
        val readerImage = getReaderImage(reader)
        val readerTitle = getReaderTitle(reader)
        val readerDescription = getReaderDescription(reader)
        val isBluetoothSwitchVisible = reader.readerType.canBluetoothBeTurnedOff()

        // The known-serial variant never shows the demo reader button, and it shows the checkout
        // button only when troubleshooting was opened from checkout.
        return if (reader.hasSerialNumber()) {
            ReaderNotFoundUiModel.ReaderWithKnownSerialNumber(
                title = readerTitle,
                description = readerDescription,
                isDemoReaderBtnVisible = false,
                isCheckoutBtnVisible = isCheckoutBtnVisible(troubleshootingCaller),
                readerImage = readerImage
            )
        } else {
            // The snackbar text follows the same Bluetooth check as the switch, so a reader whose
            // Bluetooth can be turned off gets the yes-scan label and any other reader gets the
            // plain scan label.
            ReaderNotFoundUiModel.ReaderWithUnknownSerialNumber(
                title = readerTitle,
                description = readerDescription,
                isBluetoothSwitchVisible = isBluetoothSwitchVisible,
                readerImage = readerImage,
                snackbarText = if (reader.readerType.canBluetoothBeTurnedOff()) {
                    R.string.sumup_btn_yes_scan
                } else {
                    R.string.sumup_btn_scan
                }
            )
        }
    }
}
