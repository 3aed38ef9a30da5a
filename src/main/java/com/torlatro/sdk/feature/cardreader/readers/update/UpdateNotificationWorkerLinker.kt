/*
 * A two-action contract for starting or stopping the update notification worker; invoke builds the
 * default implementation backed by WorkManager.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context

internal interface UpdateNotificationWorkerLinker {

    sealed class Action {
        object Publish : Action()
        object Unpublish : Action()
    }

    fun action(action: Action)

    companion object {
        operator fun invoke(context: Context): UpdateNotificationWorkerLinker = UpdateNotificationWorkerLinkerImpl(
            WorkManagerWrapperImpl(context)
        )
    }
}
