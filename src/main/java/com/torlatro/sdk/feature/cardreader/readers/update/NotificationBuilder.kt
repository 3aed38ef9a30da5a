/*
 * Defers building a notification until the moment it is posted.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Notification

/**
 * A notification ready to be built and shown.
 */
interface NotificationBuilder {
    fun build(): Notification
}
