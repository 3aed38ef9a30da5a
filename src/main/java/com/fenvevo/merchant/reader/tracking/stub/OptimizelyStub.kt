package com.fenvevo.merchant.reader.tracking.stub

import com.fenvevo.abtesting.OptimizelyWrapper
import android.os.Bundle
import javax.inject.Inject

/**
 * Inert Optimizely. Every flag lookup, cached or not, returns false or null. Setters, tracking,
 * fetch, flush and cache calls are all ignored, so callers must handle null numbers and strings as
 * absent values.
 */
class OptimizelyStub @Inject constructor() : OptimizelyWrapper {
    /**
     * userId stays null and isInitialized stays false whatever setUserID or fetch receive.
     */
    val userId: String?
        get() = null
    val isInitialized: Boolean
        get() = false
    /**
     * Reports false even after setEnabled(true), because the setter stores nothing.
     */
    override fun isEnabled(): Boolean {
        return false
    }

    override fun setUserID(id: String?) {
        // Stub implementation: do nothing
    }

    override fun setCurrentScreen(screenName: String, args: Bundle?) {
        // Stub implementation: do nothing
    }

    override fun setCurrentScreen(screenName: String) {
        // Stub implementation: do nothing
    }

    override fun setSuperProperties(superProperties: Bundle) {
        // Stub implementation: do nothing
    }

    override fun setUserProperties(userProperties: Bundle) {
        // Stub implementation: do nothing
    }

    override fun setUserProperty(key: String, value: String?) {
        // Stub implementation: do nothing
    }

    override fun trackEvent(name: String, args: Bundle?) {
        // Stub implementation: do nothing
    }

    override fun boolForIdentifier(identifier: String): Boolean {
        return false
    }

    override fun longForIdentifier(identifier: String): Long? {
        return null
    }

    override fun doubleForIdentifier(identifier: String): Double? {
        return null
    }

    override fun stringForIdentifier(identifier: String): String? {
        return null
    }

    override fun cachedBoolForIdentifier(identifier: String): Boolean {
        return false
    }

    override fun cachedLongForIdentifier(identifier: String): Long? {
        return null
    }

    override fun cachedDoubleForIdentifier(identifier: String): Double? {
        return null
    }

    override fun cachedStringForIdentifier(identifier: String): String? {
        return null
    }

    override fun setEnabled(enable: Boolean) {
        // Stub implementation: do nothing
    }

    override fun flush() {
        // Stub implementation: do nothing
    }

    override fun fetch(timeoutMs: Long) {
        // Stub implementation: do nothing
    }

    override fun clearCache() {
        // Stub implementation: do nothing
    }

    fun setUserAttribute(key: String, value: Any?) {
        // Stub implementation: do nothing
    }

    fun setUserAttributes(userAttributes: Map<String, Any?>) {
        // Stub implementation: do nothing
    }

    fun clearUserAttributes() {
        // Stub implementation: do nothing
    }

    fun subscribeToConfigUpdates(key: String, handler: () -> Unit) {
        // Stub implementation: do nothing
    }

    fun unsubscribeFromConfigUpdates(key: String) {
        // Stub implementation: do nothing
    }
}
