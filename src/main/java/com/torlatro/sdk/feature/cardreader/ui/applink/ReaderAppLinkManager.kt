/*
 * Turns an app link Uri into reader pairing data, with one extractor for each query parameter.
 * Only the device parameter is required, and toAppLinkReaderPairData returns null without it.
 * Model, color and pair type fall back to defaults, and the Bluetooth address may be null.
 */
package com.torlatro.sdk.feature.cardreader.ui.applink

import android.net.Uri
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairType

internal const val PARAMETER_KEY_DEVICE = "device"
internal const val PARAMETER_KEY_MODEL = "model"
internal const val PARAMETER_KEY_COLOR = "color"
internal const val PARAMETER_BT_ADDRESS = "bt-address"
internal const val PARAMETER_PAIR_TYPE = "pair-type"
internal const val PAIR_TYPE_USB = "usb"

internal const val READER_MODEL_V2 = "v2"
internal const val READER_MODEL_V3 = "v3"

/**
 * True only when the device value has a non-blank part after its first three characters, e.g.
 * device=abc gives an empty code and false.
 */
internal fun Uri.isActionValid(): Boolean = extractReaderCode()?.isNotBlank() ?: false

internal fun Uri.toAppLinkReaderPairData() = extractReaderCode()?.let { code ->
    AppLinkReaderPairData(
        code = code,
        color = extractReaderColor(),
        model = extractReaderModel(),
        bluetoothAddress = extractBluetoothAddress(),
        directPairType = extractPairType(),
    )
}

// The reader code is the device value without its first three characters
internal fun Uri.extractReaderCode() = getQueryParameter(PARAMETER_KEY_DEVICE)?.drop(3)

/**
 * A missing or unrecognized model falls back to DatecsV3.
 */
internal fun Uri.extractReaderModel() = when (getQueryParameter(PARAMETER_KEY_MODEL)) {
    READER_MODEL_V2 -> ReaderModel.DatecsV2
    READER_MODEL_V3 -> ReaderModel.DatecsV3
    else -> ReaderModel.DatecsV3
}

/**
 * A non-numeric color or one outside 0..3 becomes 0, e.g. color=7 gives 0.
 */
internal fun Uri.extractReaderColor() = getQueryParameter(PARAMETER_KEY_COLOR)?.toIntOrNull()?.coerceInOrNull(0..3)
    ?: 0

internal fun Uri.extractBluetoothAddress() = getQueryParameter(PARAMETER_BT_ADDRESS)

/**
 * Any pair type other than usb, including none, means QRC.
 */
internal fun Uri.extractPairType() = when (getQueryParameter(PARAMETER_PAIR_TYPE)) {
    PAIR_TYPE_USB -> DirectPairType.USB
    else -> DirectPairType.QRC
}

// Returns the value when it lies within the range, null otherwise
internal fun Int.coerceInOrNull(range: IntRange): Int? = if (this in range) this else null
