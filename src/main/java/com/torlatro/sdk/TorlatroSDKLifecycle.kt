/*
 * Lifecycle observer that starts the SDK on ON_START and stops it on ON_STOP, passing a delay of
 * one minute by default; other events are ignored.
 */
package com.torlatro.sdk

import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

@Keep
class TorlatroSDKLifecycle(private val delayMilliSeconds: Long = 60_000L) :
    LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Event) {
        when (event) {
            Event.ON_START -> {
                TorlatroSDKImpl.start()
            }
            Event.ON_STOP -> {
                TorlatroSDKImpl.stop(delayMilliSeconds)
            }
            else -> {}
        }
    }
}
