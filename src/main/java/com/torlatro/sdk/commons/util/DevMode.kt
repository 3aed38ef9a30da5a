/*
 * Holds a flag for the whole process, visible across threads, that only this module can set.
 */
package com.torlatro.sdk.commons.util

/**
 * Set from the configuration's isDevMode when the SDK starts: features then show their dev-mode
 * screens instead of the real ones.
 */
object DevMode {
    @Volatile
    var isEnabled: Boolean = false
        internal set
}
