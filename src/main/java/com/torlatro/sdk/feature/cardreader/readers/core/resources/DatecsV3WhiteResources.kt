/*
 * Gives the white V3 reader its own picture and the shared V3 name; also the fallback for other V3
 * colours.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsV3WhiteResources : ReaderResources {

    override val image: Int = R.drawable.card_reader_datecs_v3_white

    override val textModelName: Int = R.string.card_reader_datecs_V3
}
