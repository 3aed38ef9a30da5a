/*
 * Gives the black V3 reader its own picture but the model name it shares with white V3.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsV3BlackResources : ReaderResources {

    override val image: Int = R.drawable.card_reader_datecs_v3_black

    override val textModelName: Int = R.string.card_reader_datecs_V3
}
