/*
 * Defines how analytics are reported: every event names, by its tag, the client that stores and
 * sends it, and turns itself into JSON.
 */
package com.torlatro.sdk.analytics

import org.json.JSONObject

/**
 * Where the SDK reports its analytics events ([Gdp.Event], [Herd.Event]).
 */
interface Analytics {
    fun dispatch(event: Event)

    /**
     * An event, stored and sent by the analytics client of its [tag].
     */
    interface Event {
        val tag: String

        fun toJson(): JSONObject
    }
}
