/*
 * A WorkManager worker that keeps itself running as a foreground service while the update
 * notification manager reports an active notification. doWork collects the manager's notification
 * state, and each Active state builds its notification and promotes the worker to the foreground
 * with it. An IllegalStateException ends the work as a failure and is logged as non-fatal, while
 * cancellation is passed on to WorkManager.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.NonFatalException
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import kotlinx.coroutines.CancellationException

internal class UpdateNotificationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Resolved from the global context by its class key on first use inside doWork, not when the
     * worker is constructed.
     */
    private val updateNotificationManager: UpdateNotificationManager by lazy {
        TorlatroGlobalContext.get(KeyTag(UpdateNotificationManager::class.java), null)
    }

    // Collecting the state flow never completes, so this only ends by throwing.
    private suspend fun observeNotificationState() {
        updateNotificationManager.notificationState.collect { state->
            if (state is UpdateNotificationManager.State.Active) showNotification(state.notification.build())
        }
    }

    /**
     * The newer constant is only reached behind the runtime SDK check below.
     */
    @SuppressLint("NewApi")
    private suspend fun showNotification(notification: Notification) {
        // On Android 14 and later the data sync service type is passed explicitly; older versions
        // use the two-argument form without a type.
        val foregroundInfo = if (SDK_INT >= VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(NOTIFICATION_ID, notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }

        // Called again on every Active emission with the same id, so the shown notification is
        // replaced rather than stacked.
        setForeground(foregroundInfo)
    }

    override suspend fun doWork() = try {
        observeNotificationState()
        ListenableWorker.Result.success()
    } catch (e: IllegalStateException) {
        // Coroutine CancellationException is a subclass of IllegalStateException, so it must be
        // rethrown here or cancelling the unique work would be reported as a failure.
        if (e is CancellationException) throw e
        ListenableWorker.Result.failure().also {
            // For an exception with message "boom" this yields "UpdateNotificationWorker - boom".
            val message = UpdateNotificationWorker::class.java.simpleName + " - " + e.message
            Log.NotificationWorker.e(message, NonFatalException(UpdateNotificationWorker::class.java.simpleName, message, e))
        }
    }
}
