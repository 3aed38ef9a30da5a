package com.fenvevo.merchant.reader.events

/**
 * Posted when the USB reader is attached and may be used.
 */
class UsbConnectionEvent
