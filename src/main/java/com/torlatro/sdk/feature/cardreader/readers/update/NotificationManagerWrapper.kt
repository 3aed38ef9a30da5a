/*
 * Posts a notification under an id, building it at post time; posting again with the same id
 * replaces the one shown, so progress updates can reuse one id.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * Posts notifications built by a [NotificationFactory].
 */
internal class NotificationManagerWrapper(context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    @android.annotation.SuppressLint("MissingPermission")
    fun notify(id: Int, notification: NotificationBuilder) = manager.notify(id, notification.build())
}
