package com.torlatro.sdk.commons.thread

import android.os.HandlerThread
import android.os.Looper

/**
 * HandlerThread with callback when the looper ready
 */
internal class HandlerThreadWithCallback(
    name: String,
    private val looperReadyCallback: (Looper) -> Unit
) : HandlerThread(name) {
    /**
     * Runs on the new thread before its loop starts, so looper is already set.
     */
    override fun onLooperPrepared() {
        looperReadyCallback(looper)
    }
}
