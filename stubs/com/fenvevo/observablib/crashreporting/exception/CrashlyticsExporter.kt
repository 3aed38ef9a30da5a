package com.fenvevo.observablib.crashreporting.exception

import com.fenvevo.observabilitylib.core.exporter.Exporter
import com.fenvevo.observabilitylib.tracking.exception.LogException
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Stand-in for the observability library's crash-reporting exporter: hands each logged exception,
 * with its name and parameters as custom keys, to Firebase Crashlytics as a non-fatal.
 */
class CrashlyticsExporter(private val firebaseCrashlytics: FirebaseCrashlytics) : Exporter {

    override fun exportException(source: String, exception: LogException) {
        firebaseCrashlytics.setCustomKey("exception_name", exception.name)
        exception.parameters.forEach { (key, value) -> firebaseCrashlytics.setCustomKey(key, value.rawValue) }
        firebaseCrashlytics.recordException(exception.exception)
    }
}
