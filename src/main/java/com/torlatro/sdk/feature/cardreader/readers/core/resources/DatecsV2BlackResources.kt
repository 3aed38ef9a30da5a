/*
 * Gives the black V2 reader its own picture but the model name shared by all V2 colours.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsV2BlackResources : ReaderResources {

    override val image: Int = R.drawable.card_reader_datecs_v2_black

    override val textModelName: Int = R.string.card_reader_datecs_V2
}
