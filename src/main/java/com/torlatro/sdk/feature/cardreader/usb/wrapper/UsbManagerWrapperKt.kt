package com.torlatro.sdk.feature.cardreader.usb.wrapper

import Q6.g_2
import Q6.k_2

// Receives and discards elements until the channel has none left.
internal fun <T> g_2<T>.emptyChannel() {
    // The body runs once before the test, so one receive is always attempted.
    do {
        val result = k_2.i(this.e())
    } while (result)
}
