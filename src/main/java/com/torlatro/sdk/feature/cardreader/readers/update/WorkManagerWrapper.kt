/*
 * Narrows WorkManager to the enqueue and cancel calls the linker makes.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import androidx.work.WorkManager

internal interface WorkManagerWrapper {
    val workManager: WorkManager
    fun cancelWork()
    fun enqueueWork()
}
