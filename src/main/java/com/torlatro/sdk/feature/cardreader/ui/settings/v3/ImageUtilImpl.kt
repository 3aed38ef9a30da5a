package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.extensions.safeResume

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.buffer
import okio.sink

internal class ImageUtilImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val context: Context
) : ImageUtil {
    private val logger = Log.get("V3TippingSettingsImageRepository[ImageUtil]")
    /**
     * Makes writes and reads of cache files take turns within this instance, so a bitmap is never
     * decoded from a file that is still being written here.
     */
    private val cacheFileMutex = Mutex()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Downloads image from given url and stores it in cache folder.
     * @param url from where image is downloaded.
     * @param imageName file name which will be used in cache folder.
     */
    override suspend fun downloadAndCacheImage(url: String, imageName: String) {
        withContext(ioDispatcher) {
            val request = Request.Builder().url(url).build()
            val call = client.newCall(request)

            // A failed, empty or unsuccessful response ends quietly here; nothing is written and
            // any file cached earlier under this name stays.
            val response = fetchResponseBody(call) ?: return@withContext
            cacheFileMutex.withLock {
                try {
                    // Writes exactly contentLength() bytes, which is above zero by this point, and
                    // overwrites any existing file with the same name.
                    File(getCacheDir(), imageName).sink().buffer().use { sink ->
                        sink.write(response.source(), response.contentLength())
                    }
                } catch (e: Exception) {
                    // Simply fail if image cache fails.
                }
            }
        }
    }

    /**
     * Checks if valid response body is provided.
     * @param call for response body to be provided.
     * @return ResponseBody if downloading image is successful, null if it fails.
     */
    private suspend fun fetchResponseBody(call: Call): ResponseBody? {
        // Resumes with the body only for a successful status with a positive declared length; an
        // unknown length (-1), an empty body or a network failure all resume with null.
        return suspendCancellableCoroutine { cont ->
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val responseBody =
                        response.body?.takeIf { it.contentLength() > 0L && response.isSuccessful }
                    if (responseBody == null) {
                        logger.e("Could not download image for ${call.request().url}")
                    } else {
                        logger.d("Image downloaded from ${call.request().url}")
                    }
                    logger.d("Content length: ${response.body?.contentLength()} Content type: ${response.body?.contentType()}")
                    cont.safeResume(responseBody)
                }

                override fun onFailure(call: Call, e: IOException) {
                    logger.e("Image downloading is failed for url: ${call.request().url}")
                    cont.safeResume(null)
                }
            })
        }
    }

    /**
     * @return cache directory which will be used.
     */
    private fun getCacheDir(): File {
        // Images live in this subfolder of the app cache, which the system may clear, so a cached
        // file can disappear between a download and a later read.
        val dir = File(context.cacheDir, "V3TippingSettingsImages")

        // Creates dir if it does not exist
        dir.mkdirs()
        return dir
    }

    /**
     * Returns a image bitmap if it is in cache.
     * @param imageName of the cached image.
     * @return Bitmap if given name for image is cached, null otherwise.
     */
    override suspend fun getCachedBitmap(imageName: String): Bitmap? {
        return withContext(ioDispatcher) {
            cacheFileMutex.withLock {
                try {
                    val file = File(getCacheDir(), imageName)
                    // A missing file yields null rather than an error.
                    if (!file.exists()) return@withContext null
                    logger.d("Returning cached image for $imageName")
                    // decodeFile returns null for content it cannot decode, so a corrupt cache
                    // entry also yields null.
                    BitmapFactory.decodeFile(file.path)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
}
