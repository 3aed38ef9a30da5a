/*
 * Reports per reader model which Bluetooth actions the app may perform; each when covers all
 * listed types with no else branch.
 */
package com.fenvevo.merchant.reader.models.extensions

import com.fenvevo.merchant.reader.models.Reader

/**
 * AIR can be reset but not turned off.
 */
fun Reader.Type.canBluetoothBeReset(): Boolean =
    when (this) {
        Reader.Type.THREE_G, Reader.Type.SOLO, Reader.Type.AIR -> true
        Reader.Type.PIN_PLUS, Reader.Type.PIN_PLUS_LITE, Reader.Type.AIR_LITE, Reader.Type.PIN_PLUS_CLESS, Reader.Type.SOLO_UL -> false
    }

/**
 * Only THREE_G and SOLO can be turned off, a subset of the resettable types.
 */
fun Reader.Type.canBluetoothBeTurnedOff(): Boolean =
    when (this) {
        Reader.Type.THREE_G, Reader.Type.SOLO -> true
        Reader.Type.PIN_PLUS, Reader.Type.PIN_PLUS_LITE, Reader.Type.AIR, Reader.Type.AIR_LITE, Reader.Type.PIN_PLUS_CLESS, Reader.Type.SOLO_UL -> false
    }
