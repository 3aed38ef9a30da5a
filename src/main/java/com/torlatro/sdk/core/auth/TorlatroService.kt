/*
 * A Module whose two suspend refresh hooks do nothing by default. TYPE exposes the interface's
 * Java class.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.sdk.core.Module
import okhttp3.OkHttpClient

internal interface TorlatroService : Module {
    suspend fun refreshServices(client: OkHttpClient) = Unit
    suspend fun refresh(client: OkHttpClient) = Unit

    companion object {
        internal val TYPE = TorlatroService::class.java
    }
}
