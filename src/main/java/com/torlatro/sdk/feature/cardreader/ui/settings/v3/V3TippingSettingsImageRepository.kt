/*
 * Defines the tipping image cache contract and a process-wide factory for it. create is
 * synchronized, so concurrent callers share one instance. The instance built on the first call is
 * returned on every later call, so its context and dependencies come from that first call.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
import android.graphics.Bitmap
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import kotlinx.coroutines.Dispatchers

interface V3TippingSettingsImageRepository {
    fun cacheImages(gratuityRequestType: GratuityRequestType)
    suspend fun getCachedImage(type: V3TippingSettingsImageType): Bitmap?

    companion object {
        private var repository: V3TippingSettingsImageRepository? = null

        @Synchronized
        fun create(context: Context): V3TippingSettingsImageRepository {
            val imageUtil = ImageUtilImpl(Dispatchers.IO, context)

            return repository ?: V3TippingSettingsImageRepositoryImpl(
                Dispatchers.IO,
                imageUtil,
                InternalDependencyHolder.instance.userConfigRepository
            ).also { repository = it }
        }
    }
}
