/*
 * Models the Bluetooth reset options shown during troubleshooting, each pairing an icon, a title
 * and a description string resource. Reader entries are fixed objects, while the tablet and phone
 * entries carry a flag that, together with the Android version, picks their description.
 */
package com.fenvevo.merchant.reader.troubleshooting.model

import android.os.Build

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.fenvevo.merchant.reader.R as ReaderResourceIds

import com.fenvevo.merchant.reader.R.drawable as ReaderIcons

public sealed class BtResetOption(
    @DrawableRes val icon: Int,
    @StringRes val title: Int,
    @StringRes open val description: Int,
) {
    /**
     * Solo, ThreeG and Air share one title and description and differ only by icon.
     */
    public object Solo : BtResetOption(
        icon = ReaderIcons.solo,
        title = ReaderResourceIds.string.sumup_bt_reset_on_reader_title,
        description = ReaderResourceIds.string.sumup_bt_reset_on_reader_description,
    )

    public object ThreeG : BtResetOption(
        icon = ReaderIcons.threeG,
        title = ReaderResourceIds.string.sumup_bt_reset_on_reader_title,
        description = ReaderResourceIds.string.sumup_bt_reset_on_reader_description,
    )

    public object Air : BtResetOption(
        icon = ReaderIcons.air,
        title = ReaderResourceIds.string.sumup_bt_reset_on_reader_title,
        description = ReaderResourceIds.string.sumup_bt_reset_on_reader_description,
    )

    /**
     * The description is chosen at construction by calling the helper through Air, because no
     * instance of this class exists yet. Equality compares only the flag.
     */
    public data class Tablet(public val hasBluetoothOnDeviceBeenReset: Boolean) :
        BtResetOption(
            icon = ReaderIcons.tablet,
            title = ReaderResourceIds.string.sumup_bt_reset_on_device_title,
            description = Air.getMobileDeviceDescription(hasBluetoothOnDeviceBeenReset),
        )

    public data class Phone(public val hasBluetoothOnDeviceBeenReset: Boolean) :
        BtResetOption(
            icon = ReaderIcons.phone,
            title = ReaderResourceIds.string.sumup_bt_reset_option_phone,
            description = Air.getMobileDeviceDescription(hasBluetoothOnDeviceBeenReset),
        )

    @StringRes
    public fun getMobileDeviceDescription(hasBluetoothOnDeviceBeenReset: Boolean): Int =
        when {
            /**
             * This check comes first, so on TIRAMISU or newer the settings text is returned even
             * when the flag is true; for example, false on an older device gives not_done.
             */
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                ReaderResourceIds.string.sumup_bt_reset_on_device_description_from_settings
            hasBluetoothOnDeviceBeenReset ->
                ReaderResourceIds.string.sumup_bt_reset_on_device_description_done
            else ->
                ReaderResourceIds.string.sumup_bt_reset_on_device_description_not_done
        }
}
