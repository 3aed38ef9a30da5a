/*
 * Gives the white V2 reader its own picture and the shared V2 name; also the fallback for other V2
 * colours.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsV2WhiteResources : ReaderResources {

    override val image: Int = R.drawable.card_reader_datecs_v2_white

    override val textModelName: Int = R.string.card_reader_datecs_V2
}
