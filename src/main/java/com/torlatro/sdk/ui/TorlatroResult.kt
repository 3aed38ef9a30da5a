/*
 * Defines the result shapes: cancelled, completed with a payload, or failed with a reason, for
 * screen actions and for headless API calls alike.
 */
package com.torlatro.sdk.ui

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The outcome of an action launched through [com.torlatro.sdk.features.ActionUtils]. Each feature
 * has its own result classes, which implement one of these.
 */
interface TorlatroResult : Parcelable {
    /**
     * The companion object is the ready-made Cancelled value that the SDK screen returns when no
     * result was prepared.
     */
    interface Cancelled : TorlatroResult {
        /**
         * The result of a screen closed without one of its own.
         */
        @Parcelize
        companion object : Cancelled
    }

    /**
     * Only this kind makes the SDK screen close with RESULT_OK.
     */
    interface Completed<T> : TorlatroResult {
        val payload: T
    }

    interface Failed : TorlatroResult {
        val reason: FailureReason
    }
}

/**
 * The outcome of a [com.torlatro.sdk.features.FeatureConf.headlessApi] call.
 */
interface TorlatroApiResult {
    interface Completed<T> : TorlatroApiResult {
        val payload: T
    }

    interface Failed : TorlatroApiResult {
        val reason: FailureReason
    }
}

/**
 * Why an action failed.
 */
interface FailureReason : Parcelable {
    /**
     * Names the kind of failure, by default its class.
     */
    fun getId(): String = javaClass.simpleName

    /**
     * Its id is "Unknown", from the default getId.
     */
    @Parcelize
    object Unknown : FailureReason
}
