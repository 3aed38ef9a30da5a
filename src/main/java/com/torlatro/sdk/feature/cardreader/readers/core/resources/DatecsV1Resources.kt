/*
 * Supplies the drawable and string resource ids that picture and name the V1 reader.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

object DatecsV1Resources : ReaderResources {

    override val image: Int = R.drawable.card_reader_datecs_v1

    override val textModelName: Int = R.string.card_reader_datecs_V1
}
