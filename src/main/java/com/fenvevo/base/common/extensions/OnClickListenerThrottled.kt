/*
 * Wraps a click action so that clicks are ignored within clickSpanMillis of the last accepted one.
 */
package com.fenvevo.base.common.extensions

import android.os.SystemClock
import android.view.View

internal class OnClickListenerThrottled(
    private val block: () -> Unit,
    private val clickSpanMillis: Long
) : View.OnClickListener {
    private var lastClickTime = 0L

    override fun onClick(view: View) {
        // With a span of 500, a click accepted at 1000 causes a click at 1300 to be dropped and
        // one at 1500 to run.
        if (SystemClock.elapsedRealtime() - lastClickTime < clickSpanMillis) {
            return
        }

        lastClickTime = SystemClock.elapsedRealtime()
        block()
    }
}
