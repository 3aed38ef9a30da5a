/*
 * Two grades of failure; the enum carries no data or behaviour of its own.
 */
package com.fenvevo.migration

/**
 * How a failed migration trial counts: SOFT failures wait longer each time, a ROUGH one waits one
 * day and starts the count again.
 */
enum class MigrationTrialIntensity {
    SOFT,
    ROUGH,
}
