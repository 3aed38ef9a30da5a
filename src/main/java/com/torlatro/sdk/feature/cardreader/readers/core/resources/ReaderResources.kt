/*
 * Declares the two resource ids each reader look must provide and maps a model and colour to the
 * matching fixed object.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * The picture and model name shown for a reader.
 */
interface ReaderResources {
    val image: Int
    val textModelName: Int
}

/**
 * Colour only matters for V3 and V2; a colour with no own branch falls back to the white object,
 * so an ocean V3 gets white V3 resources, while V1 and touch V1 ignore colour entirely.
 */
internal fun ReaderModel.toReaderResources(color: ReaderColor): ReaderResources =
    when(this) {
        ReaderModel.DatecsV3 -> when(color) {
            ReaderColor.Black -> DatecsV3BlackResources
            ReaderColor.White -> DatecsV3WhiteResources
            else -> DatecsV3WhiteResources
        }
        ReaderModel.DatecsV2 -> when(color) {
            ReaderColor.Black -> DatecsV2BlackResources
            ReaderColor.White -> DatecsV2WhiteResources
            ReaderColor.Ocean -> DatecsV2OceanResources
            else -> DatecsV2WhiteResources
        }
        ReaderModel.DatecsV1 -> DatecsV1Resources
        ReaderModel.DatecsTouchV1 -> DatecsTouchV1ReaderResources
    }
