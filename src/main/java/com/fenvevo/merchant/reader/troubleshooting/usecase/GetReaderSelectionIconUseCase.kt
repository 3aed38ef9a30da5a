/*
 * Maps a reader type to the drawable id shown for it in reader selection.
 */
package com.fenvevo.merchant.reader.troubleshooting.usecase

import com.fenvevo.merchant.reader.R
import com.fenvevo.merchant.reader.models.Reader
import javax.inject.Inject

internal class GetReaderSelectionIconUseCase @Inject constructor() {

    operator fun invoke(reader: Reader.Type): Int {
        return when (reader) {
            // The three PIN+ variants share one picture. Because this when has no else branch, any
            // new Reader.Type value must get a branch here before the code compiles.
            Reader.Type.PIN_PLUS, Reader.Type.PIN_PLUS_LITE, Reader.Type.PIN_PLUS_CLESS ->
                R.drawable.reader_selection_pin_plus

            Reader.Type.AIR -> R.drawable.reader_selection_air
            Reader.Type.AIR_LITE -> R.drawable.reader_selection_air_lite
            Reader.Type.SOLO -> R.drawable.reader_selection_solo
            Reader.Type.SOLO_UL -> R.drawable.reader_selection_solo_lite
            Reader.Type.THREE_G -> R.drawable.reader_selection_three_g
        }
    }
}
