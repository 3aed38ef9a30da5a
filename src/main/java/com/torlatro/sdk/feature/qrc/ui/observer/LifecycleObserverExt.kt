/*
 * Registers an observer that waits for an event whose target state is DESTROYED, then detaches
 * itself and runs the callback once.
 */
package com.torlatro.sdk.feature.qrc.ui.observer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Runs [block] once, when the lifecycle reaches the DESTROYED state.
 */
internal fun Lifecycle.onDestroyed(
    block: () -> Unit
) = addObserver(
    object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event.targetState == Lifecycle.State.DESTROYED) {
                // Detaching before calling block means no later event can reach this observer, so
                // block runs at most once.
                this@onDestroyed.removeObserver(this)
                block()
            }
        }
    }
)
