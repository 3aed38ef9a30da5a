/*
 * Sends the device serial number to analytics at most once while the stored flag stays set.
 * trackRegisterSerialNumber checks the flag in IdentityPreferencesManager, reads the serial, posts
 * one event and then sets the flag, so later calls return early.
 */
package com.fenvevo.merchant.reader.identitylib.observability

import logging.Logger
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import com.fenvevo.analyticskit.Analytics
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * This object is used to track the device serial number.
 * A flag in [IdentityPreferencesManager] is used so the serial number is tracked only once.
 */
@Singleton
class RegisterSerialNumberTracking @Inject constructor(
    private val analyticsTracker: Analytics,
    private val identityPreferencesManager: IdentityPreferencesManager
) {
    @SuppressLint("MissingPermission")
    private fun getSerialNumber(): String {
        return try {
            // Build.getSerial throws SecurityException when the app lacks the needed permission;
            // it is caught and logged, and an empty value is returned so the event is still sent.
            Build.getSerial()
        } catch (e: SecurityException) {
            Logger.log("getSerial(): ${e.message})")
            ""
        }
    }

    fun trackRegisterSerialNumber() {
        if (identityPreferencesManager.getIsRegisterSerialNumberBeenTracked()) return
        val params = with(Bundle()) {
            putString(PARAM_SERIAL_NUMBER, getSerialNumber())
            this
        }
        params.toString()
        analyticsTracker.trackEvent(
            EVENT_REGISTER_SERIAL_NUMBER,
            params
        )
        // The flag is set only after trackEvent returns, so an exception from the tracker leaves
        // it unset and the next call tries again.
        identityPreferencesManager.setIsRegisterSerialNumberBeenTracked(true)
    }

    companion object {
        const val EVENT_REGISTER_SERIAL_NUMBER = "register_serial_number"
        const val PARAM_SERIAL_NUMBER = "serial_number"
    }
}
