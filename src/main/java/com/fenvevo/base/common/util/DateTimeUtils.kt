package com.fenvevo.base.common.util

import java.time.OffsetDateTime

/**
 * Returns the end of the day (23:59:59.999999999) for this [OffsetDateTime].
 */
fun OffsetDateTime.endOfDay(): OffsetDateTime {
    // The date and offset are kept, so the bound lies in this value's own offset.
    return withHour(23)
        .withMinute(59)
        .withSecond(59)
        .withNano(999999999)
}

/**
 * Returns the start of the day (00:00:00) for this [OffsetDateTime].
 */
fun OffsetDateTime.startOfDay(): OffsetDateTime {
    return withHour(0)
        .withMinute(0)
        .withSecond(0)
        .withNano(0)
}
