/*
 * Makes the image loader fetch its network images through the injected OkHttp client, so those
 * requests use that client's configuration.
 */
package com.fenvevo.merchant.reader.network

import android.content.Context
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads the image loader's network images with the module's OkHttp client.
 */
class OkHttpImageDownloader(
    context: Context,
    private val okHttpClient: OkHttpClient,
) : BaseImageDownloader(context) {
    /**
     * Sends a plain GET synchronously on the caller's thread and ignores extra. The response stays
     * open until the image loader closes the returned stream.
     */
    override fun getStreamFromNetwork(imageUri: String, extra: Any?): InputStream =
        okHttpClient.newCall(Request.Builder().url(imageUri).build()).execute().body.byteStream()
}
