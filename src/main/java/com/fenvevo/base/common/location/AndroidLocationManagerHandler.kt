/*
 * Routes delayed messages through a main-looper Handler. A message with what 0 stops location
 * updates on the AndroidLocationManager, if that manager still exists.
 */
package com.fenvevo.base.common.location

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

class AndroidLocationManagerHandler(
    androidLocationManager: AndroidLocationManager
) : LocationManagerHandler {

    private val handler = Handler(Looper.getMainLooper()) { msg -> handleMessage(msg); true }
    /**
     * Held weakly so pending messages do not keep the manager alive. Once it is collected,
     * messages are ignored.
     */
    private val androidLocationManagerRef = WeakReference(androidLocationManager)

    override fun handleMessage(msg: Message) {
        val androidLocationManager = androidLocationManagerRef.get()
        if (androidLocationManager != null && msg.what == 0) {
            androidLocationManager.stopLocationUpdates()
        }
    }

    override fun removeMessages(what: Int) {
        handler.removeMessages(what)
    }

    override fun sendEmptyMessageDelayed(what: Int, delayMillis: Long): Boolean {
        return handler.sendEmptyMessageDelayed(what, delayMillis)
    }
}
