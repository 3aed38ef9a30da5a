/*
 * Lists the screen rectangles that stay touchable. create builds the reader from the display
 * metrics, the app's meta-data bundle and an XML resource fetcher.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle

/**
 * The screen areas the app keeps while the pinpad locks the UI, from the application's meta-data.
 */
internal interface PinpadTouchAreasReader {
    fun read(): List<Rect>

    companion object {
        fun create(context: Context): PinpadTouchAreasReader = PinpadTouchAreasReaderImpl(
            context.resources.displayMetrics,
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData ?: Bundle(),
            XmlResourceFetcher(context),
        )
    }
}
