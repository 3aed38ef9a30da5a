/*
 * Holds the pairing details parsed from a reader app link, and is Parcelable so it can be passed
 * between Android components in a Bundle.
 */
package com.torlatro.sdk.feature.cardreader.ui.applink

import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairType
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class AppLinkReaderPairData(
    val code: String,
    val color: Int,
    val model: ReaderModel,
    val bluetoothAddress: String?,
    val directPairType: DirectPairType,
) : Parcelable
