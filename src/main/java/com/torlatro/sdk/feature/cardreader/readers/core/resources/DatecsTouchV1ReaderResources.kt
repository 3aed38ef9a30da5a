/*
 * Supplies the drawable and string resource ids that picture and name the touch V1 reader.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.resources

import com.torlatro.sdk.feature.cardreader.readers.core.R

internal object DatecsTouchV1ReaderResources : ReaderResources {

    override val image: Int = R.drawable.card_reader_datecs_touch

    override val textModelName: Int = R.string.card_reader_datecs_touch_V1
}
