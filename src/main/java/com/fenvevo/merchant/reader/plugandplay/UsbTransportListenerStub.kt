/*
 * Passes transport ready, error and message-sent events on to an optional UsbTransportCallback,
 * with both onTransportError and onFatalTransportError reported as onError. Received bytes are
 * handed to ByteArrayWiper and not read, and disconnect, sleep and init-timeout events are
 * ignored.
 */
package com.fenvevo.merchant.reader.plugandplay

import com.fenvevo.reader.core.transport.TransportListener

import util.ByteArrayWiper

class UsbTransportListenerStub : TransportListener {

    /**
     * While this is null, every event that would be passed on is dropped.
     */
    var callback: UsbTransportCallback? = null

    interface UsbTransportCallback {
        fun onTransportReady()
        fun onError()
        fun onMessageSent()
    }

    fun onTransportError() {
        callback?.onError()
    }

    override fun onTransportReady() {
        callback?.onTransportReady()
    }

    override fun onReceive(bytes: ByteArray) {
        ByteArrayWiper.wipe(bytes)
    }

    override fun onFatalTransportError() {
        callback?.onError()
    }

    override fun onTransportDisconnected() {
        // No-op
    }

    override fun onMessageSent() {
        callback?.onMessageSent()
    }

    override fun onReaderSleeping(isSleeping: Boolean) {
        // No-op
    }

    override fun installInitTimeout() {
        // No-op
    }

    override fun cancelInitTimeout() {
        // No-op
    }
}
