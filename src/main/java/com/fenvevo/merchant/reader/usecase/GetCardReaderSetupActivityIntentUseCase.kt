/*
 * Builds the Intent that opens CardReaderSetupActivity, choosing between a cable and a Bluetooth
 * Smart connection mode and passing the caller and checkout flag through unchanged.
 */
package com.fenvevo.merchant.reader.usecase

import android.content.Context
import android.content.Intent

import com.fenvevo.merchant.reader.helpers.SoloUsbIdentifier
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.ui.activities.CardReaderSetupActivity

import com.fenvevo.reader.core.model.ConnectionMode

import javax.inject.Inject

class GetCardReaderSetupActivityIntentUseCase @Inject constructor(
    val soloUsbIdentifier: SoloUsbIdentifier,
    val readerPreferencesManager: ReaderPreferencesManager,
) {

    operator fun invoke(
        context: Context?,
        caller: String?,
        isCalledFromCheckout: Boolean,
    ): Intent = if (soloUsbIdentifier.isEligibleToConnect() || (readerPreferencesManager.connectionType == ConnectionMode.CABLE.name && isCalledFromCheckout)) {
        CardReaderSetupActivity.getIntent(
            context,
            ConnectionMode.CABLE,
            caller,
            isCalledFromCheckout,
        )
    } else {
        CardReaderSetupActivity.getIntent(
            context,
            ConnectionMode.BLUETOOTH_SMART,
            caller,
            isCalledFromCheckout,
        )
    }
}
