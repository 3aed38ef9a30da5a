/*
 * Runs the notification worker as unique work under one fixed name, reusing a single prebuilt
 * one-time request.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

internal class WorkManagerWrapperImpl(context: Context) : WorkManagerWrapper {

    override val workManager: WorkManager = WorkManager.getInstance(context)

    /**
     * Built once at construction. With KEEP, enqueueing while work under this name is still
     * pending or running leaves that work in place.
     */
    private val workRequest: OneTimeWorkRequest = OneTimeWorkRequestBuilder<UpdateNotificationWorker>().build()

    override fun cancelWork() {
        // Cancelling by the unique name cancels the running worker's coroutine, which doWork
        // rethrows as cancellation.
        workManager.cancelUniqueWork("work_name_update_notification")
    }

     override fun enqueueWork() {
        workManager.enqueueUniqueWork("work_name_update_notification", ExistingWorkPolicy.KEEP, workRequest)
    }
}
