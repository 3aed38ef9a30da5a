/*
 * Adapts a Context into the resource-ID-to-parser function that PinpadTouchAreasReaderImpl takes,
 * loading the XML through the context's resources.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context
import android.content.res.XmlResourceParser

internal class XmlResourceFetcher(private val context: Context) : (Int) -> XmlResourceParser {
    override fun invoke(resId: Int): XmlResourceParser {
        return context.resources.getXml(resId)
    }
}
