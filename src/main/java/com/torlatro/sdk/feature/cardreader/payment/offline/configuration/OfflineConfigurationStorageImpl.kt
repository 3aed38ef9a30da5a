/*
 * Stores three per-organization Long settings in one private SharedPreferences file, using one key
 * per setting and organization. Each getter reads with a default of -1 and turns that into null,
 * so a missing key and a stored -1 both come back as null. Setters write through the androidx edit
 * extension, which applies changes asynchronously by default.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.configuration

import android.content.Context
import androidx.core.content.edit

internal class OfflineConfigurationStorageImpl(context: Context) : OfflineConfigurationStorage {

    /**
     * MODE_PRIVATE keeps this file readable only by this app.
     */
    private val prefs = context.getSharedPreferences("Offline-Configuration-Storage", Context.MODE_PRIVATE)

    /**
     * The org id is part of each key, so all organizations share one file without clashing; for
     * example, org "42" gets the key "offline-cache-ttl-42".
     */
    private fun getOfflineCacheTTLKey(orgId: String) = "offline-cache-ttl-$orgId"
    private fun getOfflineMaxTimeKey(orgId: String) = "offline-max-time-$orgId"
    private fun getOfflineRetentionTimeKey(orgId: String) = "offline-retention-time-$orgId"

    /**
     * -1 is the sentinel for "not cached": an unset key returns -1 and becomes null, while a
     * stored 5000 returns 5000.
     */
    override fun getOfflineCacheTTL(orgId: String): Long? =
        prefs.getLong(getOfflineCacheTTLKey(orgId), -1).let {
            if (it == -1L) null else it
        }

    override fun getOfflineMaxTime(orgId: String): Long? =
        prefs.getLong(getOfflineMaxTimeKey(orgId), -1).let {
            if (it == -1L) null else it
        }

    override fun getOfflineRetentionTime(orgId: String): Long? =
        prefs.getLong(getOfflineRetentionTimeKey(orgId), -1).let {
            if (it == -1L) null else it
        }

    /**
     * The `edit` block gathers the put into a single editor and applies it when the block ends.
     */
    override fun setOfflineCacheTTL(orgId: String, cacheTTL: Long) = prefs.edit {
        putLong(getOfflineCacheTTLKey(orgId), cacheTTL)
    }

    override fun setOfflineMaxTime(orgId: String, offlineMaxTime: Long) = prefs.edit {
        putLong(getOfflineMaxTimeKey(orgId), offlineMaxTime)
    }

    override fun setOfflineRetentionTime(orgId: String, retentionTime: Long) = prefs.edit {
        putLong(getOfflineRetentionTimeKey(orgId), retentionTime)
    }
}
