/*
 * Gives the ocean V2 reader its own picture but the model name shared by all V2 colours.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsV2OceanResources : ReaderResources {

    override val image: Int = R.drawable.card_reader_datecs_v2_ocean

    override val textModelName: Int = R.string.card_reader_datecs_V2
}
