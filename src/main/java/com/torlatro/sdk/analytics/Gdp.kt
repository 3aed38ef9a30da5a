/*
 * Describes a product event as a service, feature, scope and action, plus free-form details.
 */
package com.torlatro.sdk.analytics

import org.json.JSONObject

/**
 * Product analytics: what the merchant did, where.
 */
object Gdp {
    const val TAG = "Gdp"

    class Event(
        val service: String,
        val feature: String,
        val scope: String,
        val action: String,
        val payload: JSONObject
    ) : Analytics.Event {
        override val tag: String get() = TAG

        /**
         * The payload stays nested under its own key instead of being merged into the top level.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("service", service)
            .put("feature", feature)
            .put("scope", scope)
            .put("action", action)
            .put("payload", payload)
    }
}
