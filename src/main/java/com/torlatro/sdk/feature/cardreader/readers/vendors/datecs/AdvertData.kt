package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import android.util.SparseArray
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

interface AdvertData {

	val powerState: ReaderPowerState
	val color: ReaderColor

	companion object {

		/**
		 * Key 89 wins when both keys are present. Returns null when neither key is present, so
		 * callers must handle readers without this advert data.
		 */
		fun wrap(data: SparseArray<ByteArray>): AdvertData? {
			val data = when {
				data.indexOfKey(DATA_DATECS_COMPUTERS) >= 0 -> data[DATA_DATECS_COMPUTERS]
				data.indexOfKey(DATA_DATECS) >= 0           -> data[DATA_DATECS]
				else                                        -> null
			} ?: return null
			return AdvertDataImpl(data)
		}

		private const val DATA_DATECS_COMPUTERS = 89
		private const val DATA_DATECS = 1271
	}
}
