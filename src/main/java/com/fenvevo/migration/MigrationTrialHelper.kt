package com.fenvevo.migration

import javax.inject.Inject

class MigrationTrialHelper @Inject constructor(private val repository: MigrationTrialRepository) {

    /**
     * Compute the number of days required before the next soft trial, based on the last
     * persisted info.
     *
     * The function works as follows:
     * - **If we have no history of failure**, the delay is only one day.
     * - **If we have been delayed the first time**, double the delay with total being two days.
     * - **If we have been delayed the second time**, further double the delay with total being four
     * days.
     * - **If we have even more history**, the delay is a week.
     *
     * @return The number of days required before the next trial.
     */
    private fun calculateRequiredDaysBeforeNextSoftTrial(): Int {
        // This reads the record that is about to be replaced, so it must run before the new info
        // is persisted in recordFailedTrial.
        val lastTrial = repository.getLastMigrationTrialInfo()
        return if (lastTrial == null) {
            // No history of failed trial, delay only one day.
            1
        } else {
            // Escalates from the last stored delay: 1 → 2 → 4 → 7, then stays at 7. Any other
            // stored value, including 0 or a negative one, also gives 7. A ROUGH failure stores 1,
            // so the next SOFT failure waits 2 days.
            when (lastTrial.requiredDaysBeforeNextTrial) {
                1 -> 2
                2 -> 4
                else -> 7
            }
        }
    }

    private fun getEarliestTimeToTry(trialInfo: MigrationTrialInfo): Long {
        // This is multiplied as Int and only widened to Long by the addition. The 1, 2, 4 or 7
        // days produced here stay well inside Int range (7 days = 604,800,000 ms).
        val waitTimeMilliseconds = trialInfo.requiredDaysBeforeNextTrial * DAY_TO_MILLISECONDS
        return trialInfo.timestamp + waitTimeMilliseconds
    }

    private fun getNextTrialInfo(
        timestamp: Long,
        migrationTrialIntensity: MigrationTrialIntensity = MigrationTrialIntensity.SOFT,
    ): MigrationTrialInfo {
        val requiredDaysBeforeNextTrial = when (migrationTrialIntensity) {
            // A ROUGH failure always waits one day and ignores history, which also resets the SOFT
            // escalation.
            MigrationTrialIntensity.ROUGH -> 1
            MigrationTrialIntensity.SOFT -> calculateRequiredDaysBeforeNextSoftTrial()
        }

        return MigrationTrialInfo(timestamp, requiredDaysBeforeNextTrial)
    }

    /**
     * Given a timestamp, check whether a migration can be performed. Just because a migration is
     * performed, does not mean that it will succeed. Migration success is recorded using
     * [recordSuccessfulTrial] and failure with [recordFailedTrial].
     *
     * @param timestamp A timestamp representing the migration trial time.
     * @return True if a trial can be performed at the time of [timestamp]. False otherwise.
     */
    fun canTry(timestamp: Long): Boolean {
        val lastTrial = repository.getLastMigrationTrialInfo()

        return if (lastTrial == null) {
            true
        } else {
            val earliestTimeToTry = getEarliestTimeToTry(lastTrial)

            // The comparison is strict, so a try exactly at the earliest time is refused. For
            // example, after a 1-day delay recorded at T, trying is allowed only once timestamp >
            // T + 86,400,000.
            timestamp > earliestTimeToTry
        }
    }

    /**
     * Run the logic to persist a failed migration trial attempt.
     *
     * @param timestamp The timestamp for the time of the failed trial.
     */
    fun recordFailedTrial(
        timestamp: Long,
        migrationTrialIntensity: MigrationTrialIntensity = MigrationTrialIntensity.SOFT,
    ) {
        // The next delay must be computed before persisting, because the computation reads the
        // previous record.
        val newTrial = getNextTrialInfo(timestamp, migrationTrialIntensity)
        repository.persistLastMigrationTrialInfo(newTrial)
    }

    /**
     * Clear the stored information on the last migration trial in case the migration has been
     * successful.
     */
    fun recordSuccessfulTrial() {
        // With no record, canTry returns true and the next failure starts the delay again at one
        // day.
        repository.clearMigrationTrialInfo()
    }

    companion object {
        /**
         * 24 * 60 * 60 * 1000.
         */
        private const val DAY_TO_MILLISECONDS = 86400000
    }
}
