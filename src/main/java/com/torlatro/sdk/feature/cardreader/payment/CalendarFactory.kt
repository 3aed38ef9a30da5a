/*
 * Hands out Calendars for timestamps: invoke builds one in the zone last taken from the user
 * config, which is observed on the events loop from construction. The extensions pack calendar
 * fields into six-digit numbers, so 14:05:09 gives an HHMMSS of 140509, and getOffsetInSeconds
 * sums zone and daylight offsets, so 3600000 plus 3600000 milliseconds gives 7200.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence
import java.util.Calendar
import java.util.TimeZone

/**
 * Gives the current time in the merchant's time zone (the device's until the user config is known),
 * for the dates and times sent to the reader and the backend.
 */
internal class CalendarFactory(userConfigState: State<UserConfig?>, eventsLoop: EventsLoop) : () -> Calendar {

    /**
     * Written by the observer on the events loop and read by any caller of invoke, so Volatile
     * makes the latest zone visible across threads.
     */
    @Volatile
    private var timeZone: TimeZone? = null

    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            // A null config, user info or zone id resets it to null, so invoke falls back to the
            // device zone; an unknown id yields GMT, as TimeZone.getTimeZone does.
            timeZone = state?.userInfo?.timeZoneId?.id?.let { TimeZone.getTimeZone(it) }
        }
    }

    init {
        userConfigState.addObserver(userConfigObserver, eventsLoop)
    }

    override fun invoke(): Calendar = Calendar.getInstance(timeZone ?: TimeZone.getDefault())
}

/**
 * The date as the six digits YYMMDD.
 */
internal val Calendar.YYMMDD: NumericSequence
    get() = NumericSequence.of((get(Calendar.YEAR) % 100) * 10000L + (get(Calendar.MONTH) + 1) * 100L + get(Calendar.DAY_OF_MONTH))

/**
 * The time of day as the six digits HHMMSS.
 */
internal val Calendar.HHMMSS: NumericSequence
    get() = NumericSequence.of(get(Calendar.HOUR_OF_DAY) * 10000L + get(Calendar.MINUTE) * 100L + get(Calendar.SECOND))

/**
 * The offset of this calendar's time zone from UTC at its time, daylight saving included.
 */
internal fun Calendar.getOffsetInSeconds(): Long = (get(Calendar.ZONE_OFFSET) + get(Calendar.DST_OFFSET)) / 1000L
