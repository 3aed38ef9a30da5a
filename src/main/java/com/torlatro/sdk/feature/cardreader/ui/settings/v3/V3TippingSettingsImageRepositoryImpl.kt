/*
 * Downloads and caches the tipping explanation images on an IO dispatcher and reads them back as
 * bitmaps through ImageUtil. File names come from the terminal locale in the current user config.
 * When no locale is present, nothing is downloaded and getCachedImage returns null. cacheImages
 * returns at once and the downloads run later in this repository's own scope, so a read made right
 * after it can happen before they finish.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.graphics.Bitmap
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.UserConfigRepository
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.CoroutineContext

internal class V3TippingSettingsImageRepositoryImpl constructor(
    ioDispatcher: CoroutineDispatcher,
    private val imageUtil: ImageUtil,
    private val userConfigRepository: UserConfigRepository
) : V3TippingSettingsImageRepository, CoroutineScope {

    /**
     * The context has no Job, so launched coroutines have no parent that cancels them and they run
     * independently of any screen.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher

    private val logger = Log.get("V3TippingSettingsImageRepository")
    private val cacheFileMutex = Mutex()

    // Hex code 1 marks an extra-amount request, anything else a total-amount one
    private fun GratuityRequestType.extraOrTotalType(): V3TippingSettingsImageType {
        return when (hexCode) {
            1 -> V3TippingSettingsImageType.Extra
            else -> V3TippingSettingsImageType.Total
        }
    }

    private fun getImageName(
        v3TippingSettingsImageType: V3TippingSettingsImageType
    ): String? = userConfigRepository.config.value?.userInfo?.terminalLocaleString?.let {
        "v3_tipping_settings_${v3TippingSettingsImageType.urlTypeParamValue}_${it}@2x.png"
    }

    private fun getImageUrl(imageName: String): String = "https://cdn.sdk.example/payments-sdk/$imageName"

    override fun cacheImages(
        gratuityRequestType: GratuityRequestType
    ) {
        // One coroutine downloads in order: first the Extra or Total image that matches the
        // request type, then the Percentage image. The other of Extra/Total is never fetched.
        launch {
            getImageName(gratuityRequestType.extraOrTotalType())?.let { name ->
                imageUtil.downloadAndCacheImage(getImageUrl(name), name)
            }
            getImageName(V3TippingSettingsImageType.Percentage)?.let { name ->
                imageUtil.downloadAndCacheImage(getImageUrl(name), name)
            }
        }
    }

    override suspend fun getCachedImage(type: V3TippingSettingsImageType): Bitmap? {
        // A missing locale skips the cache lookup entirely.
        val imageName = getImageName(type) ?: return null
        return imageUtil.getCachedBitmap(imageName)
    }
}
