/*
 * An interface whose factory builds the reader component from a context plus an entry point that
 * supplies the host app's dependencies.
 */
package com.fenvevo.merchant.reader.di.dagger

import android.content.Context

/**
 * The app flavour's component: its dependencies come from the app's graph through
 * [ReaderEntryPoint].
 */
internal interface ReaderAppSingletonComponent : ReaderComponent {
    interface Factory {
        fun create(context: Context, readerEntryPoint: ReaderEntryPoint): ReaderAppSingletonComponent
    }
}
