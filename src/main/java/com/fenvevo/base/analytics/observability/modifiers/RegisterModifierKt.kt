/*
 * Reads the hardware serial for the register modifier, logging the error and returning an empty
 * string when the permission is missing.
 */
@file:JvmName("RegisterModifierKt")

package com.fenvevo.base.analytics.observability.modifiers

import android.annotation.SuppressLint
import android.os.Build
import logging.Logger

@SuppressLint("MissingPermission")
internal fun getDeviceSerial(): String =
    try {
        // throws SecurityException without the required permission
        Build.getSerial()
    } catch (exception: SecurityException) {
        Logger.log(
            "getSerialNumber() SecurityException: ${exception.message})",
        )
        // The null falls through to orEmpty, so callers get "" instead of an exception.
        null
    }.orEmpty()

internal const val SUMUP_REGISTER_SERIAL = "sumup.register.serial"
