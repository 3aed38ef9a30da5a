/*
 * The failure event of USB reader detection; its enum names which of three checks failed.
 */
package com.fenvevo.merchant.reader.events

/**
 * Posted when no USB reader can be used, with the reason.
 */
data class UsbConnectionFailedEvent(val reason: Reason) {
    enum class Reason {
        NO_USB_DEVICE,
        NO_SOLO_USB_DEVICE,
        PERMISSION_DENIED,
    }
}
