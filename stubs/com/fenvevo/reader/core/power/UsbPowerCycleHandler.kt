package com.fenvevo.reader.core.power

/**
 * Stand-in for the card-reader core library (not in this repository, served by no registry): what
 * the host offers to switch the USB port of a hanging reader off and on. Imported in the tree as
 * power.UsbPowerCycleHandler and powercycle.UsbPowerCycleHandler. True when the power cycle ran.
 */
interface UsbPowerCycleHandler {
    fun runUsbPowerCycle(): Boolean
}
