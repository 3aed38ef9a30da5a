/*
 * Storage contract for a single MigrationTrialInfo record: read it as a nullable result, replace
 * it, or clear it.
 */
package com.fenvevo.migration

/**
 * Keeps the last failed login-migration trial, so that the next one waits.
 */
interface MigrationTrialRepository {
    fun getLastMigrationTrialInfo(): MigrationTrialInfo?

    fun persistLastMigrationTrialInfo(migrationTrialInfo: MigrationTrialInfo)

    fun clearMigrationTrialInfo()
}
