package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

internal class BluetoothBroadcastsReceiverImpl : BroadcastReceiver(), BluetoothBroadcastsReceiver {

  private var callbacks: BluetoothBroadcastsCallbacks? = null

  private fun onBondStatusChanged(intent: Intent) {
    // Broadcasts without a device extra are dropped.
    val device = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE) ?: return

    // Int.MIN_VALUE marks a missing bond state and is forwarded unchanged.
    val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Int.MIN_VALUE)
    callbacks?.onBondStateChanged(device.address, bondState)
  }

  private fun onDeviceFound(intent: Intent) {
    val device = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE) ?: return

    val name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME)
    // Null when the extra is absent, so the 0 default never stands in for a missing RSSI.
    val rssi = if (intent.hasExtra(BluetoothDevice.EXTRA_RSSI)) intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, 0)

    else null

    // Only classic and dual-mode devices are reported. Low-energy-only and unknown types are
    // dropped.
    device.type.let { type ->
      if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
        callbacks?.onDeviceFound(device, name, rssi)
      }
    }
  }

  private fun onDeviceConnected(intent: Intent) {
    val device = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE) ?: return

    // 1: link connected
    callbacks?.onLinkStateChanged(device.address, 1)
  }

  private fun onDeviceDisconnected(intent: Intent) {
    val device = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE) ?: return

    // 2: link disconnected
    callbacks?.onLinkStateChanged(device.address, 2)
  }

  private fun onUUIDs(intent: Intent) {
    val device = intent.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE) ?: return

    callbacks?.onServicesDiscovered(device.address)
  }

  /**
   * Only the end of discovery reaches the callbacks. The start is ignored.
   */
  private fun onScanStateChanged(isScanning: Boolean) {
    if (!isScanning) callbacks?.onScanFinished()
  }

  private fun onAdapterStateChanged(intent: Intent) {
    // A missing state extra defaults to STATE_ON, which is ignored. Only transitions are
    // forwarded, not settled on or off states.
    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)) {
      BluetoothAdapter.STATE_OFF,
      BluetoothAdapter.STATE_ON,
      -> Unit
      BluetoothAdapter.STATE_TURNING_ON,
      // BLE turning on
      14,
      -> callbacks?.onBluetoothTurningOn()
      BluetoothAdapter.STATE_TURNING_OFF,
      // BLE turning off
      16,
      -> callbacks?.onBluetoothTurningOff()
      else -> Unit
    }
  }

  override fun onReceive(context: Context, intent: Intent?) {
    // A null intent or an action not listed here does nothing.
    when (intent?.action) {
      BluetoothDevice.ACTION_BOND_STATE_CHANGED -> onBondStatusChanged(intent)
      BluetoothDevice.ACTION_ACL_CONNECTED -> onDeviceConnected(intent)
      BluetoothDevice.ACTION_ACL_DISCONNECTED -> onDeviceDisconnected(intent)
      BluetoothDevice.ACTION_UUID -> onUUIDs(intent)
      BluetoothAdapter.ACTION_STATE_CHANGED -> onAdapterStateChanged(intent)
      BluetoothAdapter.ACTION_DISCOVERY_STARTED -> onScanStateChanged(true)
      BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> onScanStateChanged(false)
      BluetoothDevice.ACTION_FOUND -> onDeviceFound(intent)
    }
  }

  override fun register(context: Context, callbacks: BluetoothBroadcastsCallbacks) {
    // A repeat call while registered is ignored, keeping the first callbacks and a single
    // registration.
    if (this.callbacks != null) return
    this.callbacks = callbacks

    // Must list every action handled in onReceive, or that handler never runs.
    IntentFilter().apply {
      addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
      addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
      addAction(BluetoothDevice.ACTION_UUID)
      addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
      addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
      addAction(BluetoothDevice.ACTION_FOUND)
      addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
      addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
    }.run { context.registerReceiver(this@BluetoothBroadcastsReceiverImpl, this) }
  }

  override fun unregister(context: Context) {
    // A no-op when not registered. Callbacks are cleared last, so later broadcasts reach no one.
    if (callbacks == null) return

    try {
      context.unregisterReceiver(this)
    } catch (e: IllegalStateException) {
      // ignored
    }

    callbacks = null
  }
}
