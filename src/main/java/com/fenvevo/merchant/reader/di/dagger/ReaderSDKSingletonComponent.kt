/*
 * An interface whose factory builds the reader component from a context alone, with the graph
 * supplying everything else.
 */
package com.fenvevo.merchant.reader.di.dagger

import android.content.Context

/**
 * The SDK flavour's component: it builds every dependency of the module itself.
 */
internal interface ReaderSDKSingletonComponent : ReaderComponent {
    interface Factory {
        fun create(context: Context): ReaderSDKSingletonComponent
    }
}
