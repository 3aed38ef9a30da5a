/*
 * Declares suspending calls that save a downloaded image by name and load it as a Bitmap.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.graphics.Bitmap

internal interface ImageUtil {
    suspend fun downloadAndCacheImage(url: String, imageName: String)
    suspend fun getCachedBitmap(imageName: String): Bitmap?
}
