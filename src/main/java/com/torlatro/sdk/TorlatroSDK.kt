package com.torlatro.sdk

import com.zalsavel.android.auth.BackendEnvironment
import com.torlatro.sdk.core.auth.makeProdEnvironment
import com.torlatro.sdk.core.auth.makeTestEnvironment

/**
 * isDebug selects the test or production backend. isUatMode and clientId are passed to either one
 * unchanged.
 */
internal fun makeEnvironment(isDebug: Boolean, isUatMode: Boolean, clientId: String): BackendEnvironment {
    return if(isDebug) {
        makeTestEnvironment(isUatMode, clientId)
    } else {
        makeProdEnvironment(isUatMode, clientId)
    }
}
