package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.util.Log

const val FILE_UPLOAD_TIMEOUT_SEC = 10L

/**
 * Created on first access, then shared by every caller.
 */
val Log.Companion.DatecsReaderTouchV1 by lazy { Log.get("DatecsReaderTouchV1") }
