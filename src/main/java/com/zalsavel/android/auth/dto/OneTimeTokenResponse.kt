/*
 * Receives a non-null one-time token from JSON; it has no serialize annotation.
 */
package com.zalsavel.android.auth.dto

import androidx.annotation.Keep

import com.zalsavel.android.serialization.annotations.JsonDeserialize

@Keep
data class OneTimeTokenResponse constructor(
    @JsonDeserialize("one_time_token") val oneTimeToken: String
)
