/*
 * Registers itself for PINPAD_STATUS_CHANGED broadcasts when it is built. On the first such
 * broadcast with status 0, it unregisters and calls onTurnedOff once.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

internal class PinpadOffListenerImpl(
    context: Context,
    @JvmField val onTurnedOff: () -> Unit,
) : BroadcastReceiver(), PinpadOffListener {

    init {
        context.registerReceiver(this, IntentFilter(PINPAD_STATUS_CHANGED))
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A missing status extra defaults to Int.MAX_VALUE, so it is never taken as the off status
        // 0.
        if (intent?.action == PINPAD_STATUS_CHANGED &&
            intent.getIntExtra(PINPAD_STATUS, Int.MAX_VALUE) == 0
        ) {
            context.unregisterReceiver(this)
            onTurnedOff()
        }
    }

    private companion object {
        private const val PINPAD_STATUS_CHANGED = "android.intent.action.PINPAD_STATUS_CHANGED"
        private const val PINPAD_STATUS = "status"
    }
}
