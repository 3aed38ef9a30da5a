/*
 * Tracks whether location is permitted and switched on, and supplies a recent position. start and
 * stop are reference-counted and run as tasks on the events loop. The first start refreshes state,
 * registers for location-mode broadcasts and, on Marshmallow and later, begins a permission check
 * that reschedules itself every 250 ms; the last stop undoes all of this. Each read of lastKnown
 * queries the system, preferring a fresh GPS fix, then the network provider's fix, then a single
 * live update. LocationReceiver hands that live update to the waiting thread through a monitor.
 */
package com.torlatro.sdk.core.os

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.PlatformClock
import java.util.concurrent.TimeUnit

private val Log.Companion.location: Log by lazy { Log["Location"] }

internal class LocationInfoImpl(
    private val context: Context,
    private val platform: Platform,
    private val eventsLoop: EventsLoop
) : BroadcastReceiver(), LocationInfoController {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    override val state: MutableState<LocationInfo.State> = MutableState.create(getCurrentState())
    /**
     * Only changed inside tasks posted to eventsLoop.
     */
    private var refCount = 0
    /**
     * Holds the last non-null result, so lastKnown keeps returning it when the system has nothing
     * newer.
     */
    private var lastKnownLocation: com.torlatro.sdk.core.os.LocationData? = null
    override val lastKnown: com.torlatro.sdk.core.os.LocationData?
        get() {
            val knownLocation = getLastKnownLocationFromSystem()
            if(knownLocation != null) {
                lastKnownLocation = knownLocation
            }
            return lastKnownLocation
        }

    /**
     * Refreshes the state and schedules itself again, forming a polling loop that continues until
     * stop cancels the tag.
     */
    internal fun doCheckPermission() {
        state.update(this::getCurrentState)
        schedulePermissionCheck()
    }

    /**
     * Before Marshmallow, permission is not checked, so Denied can only occur from Marshmallow on;
     * there, a missing fine-location permission wins over the enabled check.
     */
    internal fun getCurrentState(current: LocationInfo.State? = null): LocationInfo.State = if (platform.info.isVersionAtLeast(
            AndroidVersion.Marshmallow)) {
        if (isAllowed()) {
            if (isEnabled()) {
                LocationInfo.State.Enabled
            } else {
                LocationInfo.State.Disabled
            }
        } else {
            LocationInfo.State.Denied
        }
    } else {
        if (isEnabled()) {
            LocationInfo.State.Enabled
        } else {
            LocationInfo.State.Disabled
        }
    }

    @SuppressLint("MissingPermission")
    private fun getLastKnownLocationFromSystem(): com.torlatro.sdk.core.os.LocationData? {
        try {
            Log.location.d("requesting last known location")
            // A GPS fix is used only if it is no older than 30 minutes; otherwise the network
            // provider's fix is taken, even if that one is also old.
            var location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            location = if (location != null) {
                location.takeUnless { it.isNullOrOutdated() }
                    ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } else {
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }

            // A live request is made only when the best cached fix is missing or stale; a null
            // answer leaves a stale fix in place, and that stale fix is still returned.
            if (location.isNullOrOutdated()) {
                val gpsLocation = requestLocationFromSystem()
                if (gpsLocation != null) {
                    location = gpsLocation
                }
            }

            if (location != null) {
                // Accuracy is truncated to two decimals, for example 12.3456 becomes 1234 and then
                // 12.34; longitude is passed before latitude.
                return LocationData(location.longitude, location.latitude, (location.accuracy * 100).toInt() / 100.0)
            }

        } catch (e: SecurityException) {
            Log.location.w("Insufficient permission while getting location", e)
        } catch (e: RuntimeException) {
            Log.location.e("Error while getting location", e)
        }
        return null
    }

    @SuppressLint("NewApi")
    private fun isAllowed() = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED

    @SuppressLint("NewApi")
    private fun isEnabled() = if (platform.info.isVersionAtLeast(AndroidVersion.Pie)) {
        locationManager.isLocationEnabled
    } else {
        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER)
    }

    /**
     * Both values are times since boot in nanoseconds, so a fix taken 31 minutes ago counts as
     * outdated.
     */
    private fun Location?.isNullOrOutdated(): Boolean =  this == null || platform.clock.timeSinceBootInNanos - this.elapsedRealtimeNanos > TimeUnit.MINUTES.toNanos(30)

    @SuppressLint("MissingPermission")
    private fun requestLocationFromSystem(): Location? {
            val locationReceiver = LocationReceiver(platform.clock)
            Log.location.d("requesting location from system")
            val gpsCriteria = Criteria()
            gpsCriteria.accuracy = Criteria.ACCURACY_FINE
            gpsCriteria.isBearingRequired = false
            gpsCriteria.isSpeedRequired = false
            gpsCriteria.isCostAllowed = false
            // The single update is delivered on the main looper; the listener is removed in
            // finally so it is dropped even after a timeout or an exception.
            locationManager.requestSingleUpdate(gpsCriteria, locationReceiver, Looper.getMainLooper())
            try {
                return locationReceiver.waitForResult(3000)
            } finally {
                locationManager.removeUpdates(locationReceiver)
            }
    }

    private fun schedulePermissionCheck() {
        eventsLoop.schedule(PERMISSION_CHECK_TAG, 250, TimeUnit.MILLISECONDS) { doCheckPermission() }
    }

    override fun onReceive(context: Context, intent: Intent) {
        state.update(this::getCurrentState)
    }

    override fun start() = eventsLoop.post {
        refCount += 1
        // Setup runs only on the transition from zero to one, so nested start calls share one
        // registration.
        if (refCount == 1) {
            state.update(this::getCurrentState)
            context.registerReceiver(this, IntentFilter(LocationManager.MODE_CHANGED_ACTION))
            if (platform.info.isVersionAtLeast(AndroidVersion.Marshmallow)) {
                schedulePermissionCheck()
            }
        }
    }

    override fun stop() = eventsLoop.post {
        // Extra stop calls at zero are ignored, so the count never goes negative and the receiver
        // is not unregistered twice.
        if (refCount == 0) {
            return@post
        }

        refCount -= 1
        if (refCount == 0) {
            context.unregisterReceiver(this)
            if (platform.info.isVersionAtLeast(AndroidVersion.Marshmallow)) {
                eventsLoop.cancel(PERMISSION_CHECK_TAG)
            }
        }
    }

    /**
     * Connects LocationListener callbacks to a thread blocked in waitForResult; value is always
     * read and written under monitor.
     */
    class LocationReceiver(val clock: PlatformClock) : LocationListener {
        val monitor = Object()
        var value: LocationValue = LocationValue.Empty

        override fun onLocationChanged(location: Location) {
            Log.location.d("Location received $location")
            synchronized(monitor) {
                value = LocationValue.Value(location)
                monitor.notifyAll()
            }
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderDisabled(provider: String?) {
            synchronized(monitor) {
                value = LocationValue.Disabled
                monitor.notifyAll()
            }
        }

        override fun onProviderEnabled(provider: String?) {}

        /**
         * The loop repeats after early wakeups until a value arrives or the timeout elapses; a
         * Disabled provider also ends the wait, and both Disabled and interruption yield null.
         */
        fun waitForResult(timeout: Long) = synchronized(monitor) {
            try {
                val start = clock.timeSinceBoot
                while (value is LocationValue.Empty && clock.timeSinceBoot - start < timeout) {
                    monitor.wait(timeout)
                }
                when (value) {
                    is LocationValue.Value -> (value as LocationValue.Value).location
                    else -> null
                }
            } catch (exception: InterruptedException) {
                null
            }
        }

        sealed class LocationValue {
            object Empty : LocationValue()
            object Disabled : LocationValue()
            class Value(val location: Location) : LocationValue()
        }
    }

    private companion object {
        /**
         * The same tag is used to schedule the check and to cancel it in stop.
         */
        private const val PERMISSION_CHECK_TAG = "LOCATION_PERMISSION_CHECK_TAG"
    }
}
