/*
 * Persists tipping preferences per user and per reader model in a private SharedPreferences file,
 * keying each value by setting name, reader model and user id. On first read, the getters also
 * move older layouts into this scheme: user-wide keys in the same file, and for the enabled flag a
 * key in the app's default preferences, are read once, deleted and rewritten under per-reader keys
 * through the setters. Each per-reader setter also writes the DatecsV2 value to DatecsV1, so the
 * two models stay in step whenever V2 is set.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal class TippingSettingsStorageImpl(context: Context) : TippingSettingsStorage {

    private val prefs = context.getSharedPreferences("zalsaVel-SDK-Tipping", 0)
    /**
     * The standard name of the app's default shared preferences, read only to migrate the oldest
     * stored enabled flag.
     */
    private val legacyPrefs = context.getSharedPreferences(context.packageName + "_preferences", 0)
    /**
     * Used as a fallback when neither stored nor caller-supplied percentages exist.
     */
    private val legacyDefaultPercentages = listOf(15, 20, 25)
    /**
     * Percentages are stored as one string joined by this delimiter, e.g. [10, 15, 20] as
     * "10,15,20".
     */
    private val delimiter = ','

    private fun getRefundTippingEnabledKey(userId: String) =
        "refund-tipping-enabled-$userId"

    private fun getTippingEnabledKey(readerModel: ReaderModel, userId: String) =
        "tipping-enabled-$readerModel-$userId"

    private fun getTippingPercentagesKey(readerModel: ReaderModel, userId: String) =
        "tipping-percentages-$readerModel-$userId"

    private fun getTippingStyleKey(readerModel: ReaderModel, userId: String) =
        "tipping-style-$readerModel-$userId"

    override fun getCustomPercentages(readerModel: ReaderModel, userId: String) = try {
        // Returns null when nothing is stored or any entry fails toInt; an empty stored string
        // splits into one empty element, which also fails and gives null.
        prefs.getString(getTippingPercentagesKey(readerModel, userId), null)?.split(delimiter)
            ?.map { it.toInt() }?.takeIf { it.isNotEmpty() }
    } catch (e: NumberFormatException) {
        null
    }


    override fun getTippingPercentages(
        readerModel: ReaderModel,
        userId: String,
        defaultPercentages: List<Int>?
    ): List<Int>? {
        // User-wide key from the older layout. When it is present it takes precedence over the
        // per-reader value and is removed, and a parsable list is copied to DatecsV2,
        // DatecsTouchV1 and, through the V2 cascade, DatecsV1.
        val key = "tipping-percentages-$userId"
        val legacyGratuityPercentages = when {
            prefs.contains(key) -> {
                val percentages = try {
                    prefs.getString(key, "")?.split(delimiter)
                        ?.map { it.toInt() }?.takeIf { it.isNotEmpty() }
                } catch (e: NumberFormatException) {
                    null
                }
                prefs.edit().remove(key).apply()

                if (percentages != null) {
                    setTippingPercentages(ReaderModel.DatecsV2, userId, percentages)
                    setTippingPercentages(ReaderModel.DatecsTouchV1, userId, percentages)
                } else {
                    // An unparsable legacy value is dropped without writing anything, and the
                    // defaults are returned.
                    return defaultPercentages ?: legacyDefaultPercentages
                }

                percentages
            }

            else -> null
        }

        return if (legacyGratuityPercentages != null) {
            legacyGratuityPercentages
        } else try {
            // A missing key reads as the empty string, whose single empty element throws
            // NumberFormatException, so an absent value reaches the catch; e.g. with nothing
            // stored and defaultPercentages null the result is [15, 20, 25].
            prefs.getString(getTippingPercentagesKey(readerModel, userId), "")
                ?.split(delimiter)?.map { it.toInt() }?.takeIf { it.isNotEmpty() }
                ?: defaultPercentages
                ?: legacyDefaultPercentages
        } catch (e: NumberFormatException) {
            defaultPercentages ?: legacyDefaultPercentages
        }
    }

    override fun getTippingStyle(readerModel: ReaderModel, userId: String): Int {
        val key = "tipping-style-$userId"
        return when {
            // Migrates the user-wide style to the reader models the same way percentages are
            // migrated; a missing style reads as 0.
            prefs.contains(key) -> prefs.getInt(key, 0).also { style ->
                prefs.edit().remove(key).apply()
                setTippingStyle(ReaderModel.DatecsV2, userId, style)
                setTippingStyle(ReaderModel.DatecsTouchV1, userId, style)
            }

            else -> prefs.getInt(getTippingStyleKey(readerModel, userId), 0)
        }
    }

    override fun isRefundTippingEnabled(userId: String) =
        prefs.getBoolean(getRefundTippingEnabledKey(userId), false)

    override fun isTippingEnabled(readerModel: ReaderModel, userId: String): Boolean {
        fun legacyKey(code: String) = "$code $userId"

        return when {
            // The oldest layout is checked first: a flag in the default preferences under
            // "TIPPING_ENABLED_LOCALLY <userId>" is moved only to the requested reader model, not
            // to all models.
            legacyPrefs.contains(legacyKey("TIPPING_ENABLED_LOCALLY")) -> legacyPrefs.getBoolean(
                legacyKey("TIPPING_ENABLED_LOCALLY"),
                false
            ).also {
                legacyPrefs.edit().remove(legacyKey("TIPPING_ENABLED_LOCALLY")).apply()
                setTippingEnabled(readerModel, userId, it)
            }

            else -> {
                val key = "tipping-enabled-$userId"
                when {
                    prefs.contains(key) -> prefs.getBoolean(key, false).also {
                        prefs.edit().remove(key).apply()
                        setTippingEnabled(ReaderModel.DatecsV2, userId, it)
                        setTippingEnabled(ReaderModel.DatecsTouchV1, userId, it)
                    }

                    else -> prefs.getBoolean(getTippingEnabledKey(readerModel, userId), false)
                }
            }
        }
    }

    override fun setRefundTippingEnabled(userId: String, enabled: Boolean) {
        prefs.edit().putBoolean(getRefundTippingEnabledKey(userId), enabled).apply()
    }

    override fun setTippingEnabled(readerModel: ReaderModel, userId: String, enabled: Boolean) {
        prefs.edit().putBoolean(getTippingEnabledKey(readerModel, userId), enabled).apply()

        // Copy value from DatecsV2 to DatecsV1
        if (readerModel == ReaderModel.DatecsV2) {
            // The recursion stops after one step because DatecsV1 is not DatecsV2. apply writes to
            // disk asynchronously but updates the in-memory values at once, so a following get
            // sees the new value.
            setTippingEnabled(ReaderModel.DatecsV1, userId, enabled)
        }
    }

    override fun setTippingPercentages(
        readerModel: ReaderModel,
        userId: String,
        percentages: List<Int>
    ) {
        prefs.edit().putString(
            getTippingPercentagesKey(readerModel, userId),
            percentages.joinToString(delimiter.toString(),
                transform = { it.toString() })
        ).apply()


        // Copy value from DatecsV2 to DatecsV1
        if (readerModel == ReaderModel.DatecsV2) {
            setTippingPercentages(
                ReaderModel.DatecsV1,
                userId,
                percentages
            )
        }
    }

    override fun setTippingStyle(readerModel: ReaderModel, userId: String, style: Int) {
        prefs.edit().putInt(getTippingStyleKey(readerModel, userId), style).apply()

        // Copy value from DatecsV2 to DatecsV1
        if (readerModel == ReaderModel.DatecsV2) {
            setTippingStyle(ReaderModel.DatecsV1, userId, style)
        }
    }
}
