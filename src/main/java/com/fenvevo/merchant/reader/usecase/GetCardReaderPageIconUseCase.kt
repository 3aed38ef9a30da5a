/*
 * Maps a card reader type to the drawable shown on its home-screen page; it is stateless, and the
 * three PIN_PLUS variants share one image.
 */
package com.fenvevo.merchant.reader.usecase

import com.fenvevo.merchant.reader.R as ReaderResourceIds
import com.fenvevo.merchant.reader.models.Reader

import javax.inject.Inject

class GetCardReaderPageIconUseCase @Inject constructor() {

    /**
     * With no else branch, every Reader.Type must be listed, so a new reader type fails to compile
     * here until it is given an icon.
     */
    operator fun invoke(reader: Reader.Type) = when (reader) {
        Reader.Type.AIR -> ReaderResourceIds.drawable.air_homescreen
        Reader.Type.AIR_LITE -> ReaderResourceIds.drawable.air_lite_homescreen
        Reader.Type.THREE_G -> ReaderResourceIds.drawable.three_g_homescreen
        Reader.Type.SOLO -> ReaderResourceIds.drawable.solo_homescreen
        Reader.Type.PIN_PLUS, Reader.Type.PIN_PLUS_LITE, Reader.Type.PIN_PLUS_CLESS -> ReaderResourceIds.drawable.pin_plus_homescreen
        Reader.Type.SOLO_UL -> ReaderResourceIds.drawable.solo_ul_homescreen
    }
}
