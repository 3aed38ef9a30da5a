/*
 * Injectable wrapper over BitmapFactory stream decoding; decodeStream yields null when the data
 * cannot be decoded.
 */
package com.fenvevo.base.common.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream
import javax.inject.Inject

class BitmapUtils @Inject constructor() {

    fun decodeStream(inputStream: InputStream): Bitmap? = BitmapFactory.decodeStream(inputStream)
}
