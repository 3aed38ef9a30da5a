/*
 * Keeps no migration trial info: persisting discards it, clearing does nothing, and reading always
 * returns null.
 */
package com.fenvevo.merchant.reader.identitylib.stub

import com.fenvevo.migration.MigrationTrialInfo
import com.fenvevo.migration.MigrationTrialRepository
import javax.inject.Inject

class StubMigrationRepository @Inject constructor() : MigrationTrialRepository {
    override fun getLastMigrationTrialInfo(): MigrationTrialInfo? = null
    override fun clearMigrationTrialInfo() {}
    override fun persistLastMigrationTrialInfo(migrationTrialInfo: MigrationTrialInfo) {}
}
