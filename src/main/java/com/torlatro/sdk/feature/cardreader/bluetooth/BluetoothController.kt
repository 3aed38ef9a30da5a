package com.torlatro.sdk.feature.cardreader.bluetooth

/**
 * Adds action() to Bluetooth. Every Action below goes through it.
 */
internal interface BluetoothController : Bluetooth {

  /**
   * Each toString gives a short label for logs. Address-carrying actions include the address.
   */
  sealed class Action {
    object TurnOn : Action() {
      override fun toString(): String {
        return "TurnOn"
      }
    }

    object TurnOff : Action() {
      override fun toString(): String {
        return "TurnOff"
      }
    }

    object Pause : Action() {
      override fun toString(): String {
        return "Pause"
      }
    }

    object Resume : Action() {
      override fun toString(): String {
        return "Resume"
      }
    }

    object PermissionChange : Action() {
      override fun toString(): String {
        return "PermissionChange"
      }
    }

    object StartLowEnergyScan : Action() {
      override fun toString(): String {
        return "StartLowEnergyScan"
      }
    }

    object StopLowEnergyScan : Action() {
      override fun toString(): String {
        return "StopLowEnergyScan"
      }
    }

    object StartClassicScan : Action() {
      override fun toString(): String {
        return "StartClassicScan"
      }
    }

    object StopClassicScan : Action() {
      override fun toString(): String {
        return "StopClassicScan"
      }
    }

    /**
     * The state Int is carried as received, with no range check.
     */
    class BondState(internal val address: String, internal val state: Int) : Action() {
      override fun toString(): String {
        return "BondState[$address, $state]"
      }
    }

    /**
     * The label leaves out the lock, so it prints only Bond[address].
     */
    class Bond(internal val address: String, internal val lock: BondingLock) : Action() {
      override fun toString(): String {
        return "Bond[$address]"
      }
    }

    class Bonded(internal val address: String) : Action() {
      override fun toString(): String {
        return "Bonded[$address]"
      }
    }

    class Connect(internal val address: String) : Action() {
      override fun toString(): String {
        return "Connect [$address]"
      }
    }

    class Connected(internal val address: String) : Action() {
      override fun toString(): String {
        return "Connected [$address]"
      }
    }
  }

  fun action(action: Action)
}
