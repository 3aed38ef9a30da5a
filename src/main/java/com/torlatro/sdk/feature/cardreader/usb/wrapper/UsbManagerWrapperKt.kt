package com.torlatro.sdk.feature.cardreader.usb.wrapper

import kotlinx.coroutines.channels.Channel

// Receives and discards elements until the channel has none left.
internal fun <T> Channel<T>.emptyChannel() {
    // The body runs once before the test, so one receive is always attempted.
    do {
        val result = tryReceive().isSuccess
    } while (result)
}
