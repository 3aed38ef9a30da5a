package com.torlatro.sdk.feature.cardreader.payment.offline.configuration

import android.content.Context

/**
 * Name of the SharedPreferences file that holds the per-organization values. The implementation
 * opens a file with this same name.
 */
private const val PREF_NAME = "Offline-Configuration-Storage"

/**
 * Interface to store and fetch offline store forward configurations
 */
interface OfflineConfigurationStorage {

    /**
     * Method to cache offline max time
     *
     * @param orgId The id of the organization
     * @param offlineMaxTime The offline max time
     *
     */
    fun setOfflineMaxTime(orgId: String, offlineMaxTime:Long)

    /**
     * Method to get offline max time
     *
     * @param orgId The id of the organization
     * @return The cached offline max time, or null if none is cached
     *
     */
    fun getOfflineMaxTime(orgId: String):Long?

    /**
     * Method to cache the offline cache TTL
     *
     * @param orgId The id of the organization
     * @param cacheTTL The offline cache TTL
     *
     */
    fun setOfflineCacheTTL(orgId: String, cacheTTL:Long)

    /**
     * Method to get offline cache TTL
     *
     * @param orgId The id of the organization
     * @return The cached offline cache TTL, or null if none is cached
     *
     */
    fun getOfflineCacheTTL(orgId: String):Long?

    /**
     * Method to cache the offline retention time
     *
     * @param orgId The id of the organization
     * @param retentionTime The offline retention time
     *
     */
    fun setOfflineRetentionTime(orgId: String, retentionTime: Long)

    /**
     * Method to get the offline retention time
     *
     * @param orgId The id of the organization
     * @return The cached offline retention time, or null if none is cached
     *
     */
    fun getOfflineRetentionTime(orgId: String): Long?

    companion object {
        // Each call builds a new instance. All instances open the same preferences file, so a
        // value written through one can be read through any other.
        fun create(context: Context): OfflineConfigurationStorage = OfflineConfigurationStorageImpl(context)
    }
}
