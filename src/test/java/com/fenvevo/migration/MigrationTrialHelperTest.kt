/*
 * Drives MigrationTrialHelper over an in-memory MigrationTrialRepository that keeps a single
 * last-trial record, with times given as millisecond counts.
 */
package com.fenvevo.migration

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MigrationTrialHelperTest {

    private val day = 86_400_000L

    private val repository = object : MigrationTrialRepository {
        var info: MigrationTrialInfo? = null

        override fun getLastMigrationTrialInfo() = info

        override fun persistLastMigrationTrialInfo(migrationTrialInfo: MigrationTrialInfo) {
            info = migrationTrialInfo
        }

        override fun clearMigrationTrialInfo() {
            info = null
        }
    }

    private val helper = MigrationTrialHelper(repository)

    @Test
    fun softFailuresWaitLongerEachTimeUntilAWeek() {
        assertTrue(helper.canTry(0))
        var now = 0L
        // Each soft failure's wait is exactly the listed number of days, capped at 7: canTry is
        // false at now plus the wait and true one millisecond later. For example, the third
        // failure, recorded at 3 days plus 2 ms, still blocks at 7 days plus 2 ms and allows a try
        // at 7 days plus 3 ms.
        for (days in listOf(1, 2, 4, 7, 7)) {
            helper.recordFailedTrial(now)
            assertFalse(helper.canTry(now + days * day))
            assertTrue(helper.canTry(now + days * day + 1))
            now += days * day + 1
        }
    }

    @Test
    fun roughFailureWaitsADayAndSuccessClearsTheHistory() {
        helper.recordFailedTrial(0)
        helper.recordFailedTrial(0)
        // After two soft failures at 0, a ROUGH failure at day 10 waits only one day, so a try is
        // allowed at 11 days plus 1 ms.
        helper.recordFailedTrial(10 * day, MigrationTrialIntensity.ROUGH)
        assertTrue(helper.canTry(11 * day + 1))

        helper.recordSuccessfulTrial()
        // A success clears the stored record, so 11 days, which falls inside the rough wait, is
        // allowed. A new soft failure at day 20 then waits one day again, as a first failure does.
        assertTrue(helper.canTry(11 * day))
        helper.recordFailedTrial(20 * day)
        assertTrue(helper.canTry(21 * day + 1))
    }
}
