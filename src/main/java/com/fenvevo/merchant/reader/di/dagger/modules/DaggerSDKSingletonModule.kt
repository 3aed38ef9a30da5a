package com.fenvevo.merchant.reader.di.dagger.modules

import android.content.Context
import com.fenvevo.base.common.config.BuildConfiguration
import com.fenvevo.base.common.config.UserDetailsProvider
import com.fenvevo.merchant.reader.identitylib.helpers.IdentityModelUserDetailsProvider
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import com.fenvevo.merchant.reader.network.OkHttpImageDownloader
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient

/**
 * Module that provides SDK level singleton instances of modules that
 * will be singles inside the SDK only
 */
@Module
interface DaggerSDKSingletonModule {

    companion object {
        @Singleton
        @Provides
        fun provideBuildConfiguration(): BuildConfiguration {
            // Fixed values with no build-time input. The arguments are positional, so their
            // meaning follows BuildConfiguration's constructor order; reordering its parameters
            // changes this silently.
            return BuildConfiguration(
                "com.fenvevo.merchant.reader",
                false,
                false,
                "production",
                true,
                false,
            )
        }

        @Suppress("MaxLineLength")
        @Singleton
        @Provides
        fun provideImageLoader(context: Context, okHttpClient: OkHttpClient): ImageLoader {
            // When isInited() is true the loader is returned without calling init(). @Singleton limits this
            // provider to one call per component, but not across components.
            val imageLoader = ImageLoader.getInstance()
            if (imageLoader.isInited) {
                return imageLoader
            } else {
                // Initialises the shared image loader once, using the OkHttp based downloader
                val config = DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build()
                imageLoader.init(
                    ImageLoaderConfiguration.Builder(context)
                        .defaultDisplayImageOptions(config)
                        .imageDownloader(OkHttpImageDownloader(context, okHttpClient))
                        .build(),
                )
            }
            return imageLoader
        }

        @Singleton
        @Provides
        fun provideUserDetailsProvider(identityModel: IdentityModel): UserDetailsProvider {
            return IdentityModelUserDetailsProvider(identityModel)
        }
    }
}
