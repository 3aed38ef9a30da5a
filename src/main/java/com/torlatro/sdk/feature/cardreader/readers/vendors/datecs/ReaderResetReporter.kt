/*
 * Sends one analytics event for each Resetting state of each registered reader, with the model
 * name, the reset status and the SDK version as payload. Beyond the map of observers it keeps no
 * state, so forget only detaches the observer.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.meta.AppInfo
import org.json.JSONObject

/**
 * Reports each reset of a Datecs reader (the answer to a display it failed to show), with the
 * status it answered.
 */
internal class ReaderResetReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop,
    private val appInfo: AppInfo
) : ReaderStateManager {
    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val observer = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // Other states are ignored; each Resetting state delivered here sends its own
                // event, with no deduplication.
                if (state !is DatecsReader.State.Resetting) return
                val payload = JSONObject()
                    .put("readerType", model.name)
                    .put("status", state.status)
                    .put("sdkVersionV2", appInfo.sdkVersion)
                analytics.dispatch(Gdp.Event("CardReader", "Reset", "Background", "Reset", payload))
            }
        }
        synchronized(this) {
            // A tag can be registered once until forget; repeating it throws AssertionError.
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            observers[tag] = reader to observer
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    override fun forget(tag: String) {
        // An unknown or already forgotten tag returns quietly.
        val (reader, observer) = synchronized(this) { observers.remove(tag) } ?: return
        reader.state.removeObserver(observer)
    }
}
