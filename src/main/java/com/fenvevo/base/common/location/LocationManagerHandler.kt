/*
 * Mirrors the method signatures of android.os.Handler, so a Handler subclass can implement it;
 * removeMessages drops pending messages with that code.
 */
package com.fenvevo.base.common.location

import android.os.Message

/**
 * Schedules the messages that a location manager acts on later, e.g. stopping updates (code 0).
 */
interface LocationManagerHandler {
    fun handleMessage(msg: Message)

    fun removeMessages(what: Int)

    fun sendEmptyMessageDelayed(what: Int, delayMillis: Long): Boolean
}
