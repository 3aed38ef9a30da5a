/*
 * Supplies extra reader state managers; it returns an empty list whatever loop and storage are
 * passed.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage

internal object BuildSpecificStateManagers {

    fun list(
        eventsLoop: EventsLoop,
        storage: Storage,
    ) : List<ReaderStateManager> = listOf()
}
