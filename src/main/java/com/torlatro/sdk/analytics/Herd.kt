/*
 * Describes a timed operation as a type with a detail string, a start and an end time, and a
 * success, or a failure with its reason.
 */
package com.torlatro.sdk.analytics

import org.json.JSONObject

/**
 * Performance analytics: how long a payment took, and how it ended.
 */
object Herd {
    const val TAG = "Herd"

    sealed class Type(val name: String, val detail: String) {
        class PayPalQrc(variant: String) : Type("PayPalQrc", variant)
        class Payment(entryMode: String) : Type("Payment", entryMode)
    }

    sealed class Result {
        object Success : Result()
        class Failure(val reason: String) : Result()
    }

    /**
     * [start] and [end] are wall-clock milliseconds.
     */
    class Event(val type: Type, val start: Long, val end: Long, val result: Result) : Analytics.Event {
        override val tag: String get() = TAG

        /**
         * Duration is end minus start, so a start of 1000 and an end of 1450 give 450; putOpt
         * leaves reason out when the result is Success.
         */
        override fun toJson(): JSONObject = JSONObject()
            .put("type", type.name)
            .put("detail", type.detail)
            .put("start", start)
            .put("duration", end - start)
            .put("success", result is Result.Success)
            .putOpt("reason", (result as? Result.Failure)?.reason)
    }
}
