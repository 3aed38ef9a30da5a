/*
 * Makes the reader update notifications. create sets up a low-importance channel on Android O and
 * later, builds one tap intent, and returns a factory that makes a builder for each type. Each
 * type sets its own title and progress bar, and posting goes through NotificationManagerWrapper.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.features.ActionUtils

/**
 * Builds the notifications shown while a reader's software is updated.
 */
interface NotificationFactory {
    sealed class Type {
        class ReaderUpdating(val progress: Int) : Type()
        object ReaderBooting : Type()
        object UpdateSuccess : Type()
    }

    fun create(type: Type): NotificationBuilder

    companion object {
        private const val CHANNEL_ID = "reader_update"

        fun create(context: Context): NotificationFactory {
            // The application context outlives any screen, so the returned factory holds on to no
            // activity.
            val appContext = context.applicationContext
            // Notification channels exist only from API 26; creating one again with the same id
            // does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = appContext.getString(R.string.reader_update_notification_channel)
                appContext.getSystemService(NotificationManager::class.java)
                    .createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW))
            }
            // A tap opens the readers' settings through UpdateNotificationActivity, over the host app's start.
            val contentIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.let {
                // If the package has no launch intent, contentIntent stays null and a tap on the
                // notification does nothing.
                val intent = UpdateNotificationActivity.newIntent(appContext, ActionUtils.show(CardReaderAction.Settings, appContext), it)
                // From API 31, a PendingIntent must say whether it is mutable; FLAG_UPDATE_CURRENT
                // with request code 0 swaps the extras of an earlier matching intent.
                PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            return object : NotificationFactory {
                override fun create(type: Type): NotificationBuilder {
                    val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
                        .setSmallIcon(R.drawable.card_reader_datecs_v3_black)
                        .setContentIntent(contentIntent)
                    // The setters change the builder and return it, so the when's result is
                    // unused. For example, ReaderUpdating(42) shows a determinate bar at 42 of 100
                    // and ReaderBooting an indeterminate bar; both are ongoing, while
                    // UpdateSuccess has no bar and clears on tap.
                    when (type) {
                        is Type.ReaderUpdating -> builder
                            .setContentTitle(appContext.getString(R.string.reader_update_notification_updating))
                            .setProgress(100, type.progress, false)
                            .setOngoing(true)
                        is Type.ReaderBooting -> builder
                            .setContentTitle(appContext.getString(R.string.reader_update_notification_rebooting))
                            .setProgress(0, 0, true)
                            .setOngoing(true)
                        is Type.UpdateSuccess -> builder
                            .setContentTitle(appContext.getString(R.string.reader_update_notification_success))
                            .setAutoCancel(true)
                    }
                    return object : NotificationBuilder {
                        /**
                         * Each build() makes a new Notification from the same builder.
                         */
                        override fun build() = builder.build()
                    }
                }
            }
        }
    }
}
