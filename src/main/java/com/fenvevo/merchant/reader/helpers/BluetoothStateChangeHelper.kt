package com.fenvevo.merchant.reader.helpers

import javax.inject.Inject

/**
 * Handed to the screens that follow the phone's Bluetooth being switched; they register for the
 * adapter's state broadcasts themselves.
 */
class BluetoothStateChangeHelper @Inject constructor()
