/*
 * Adds start and stop to LocationInfo and hands out one shared instance per process. The instance
 * is created lazily from the application context under double-checked locking, so callers passing
 * any Context get the same object.
 */
package com.torlatro.sdk.core.os

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.meta.Platform

interface LocationInfoController : LocationInfo {
    fun start()
    fun stop()

    companion object : (Context) -> LocationInfoController {
        @Volatile private var instance: LocationInfoController? = null

        override fun invoke(context: Context): LocationInfoController =
            instance ?: synchronized(this) {
                instance ?: LocationInfoImpl(context.applicationContext, Platform, EventsLoop.background).also {
                    instance = it
                }
            }
    }

}
