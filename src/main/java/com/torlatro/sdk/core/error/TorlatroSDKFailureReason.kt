package com.torlatro.sdk.core.error

import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Why the SDK itself, not a feature, could not carry out an action.
 */
sealed class TorlatroSDKFailureReason : FailureReason {
    /**
     * No registered feature handles the action, or the action is not valid for it.
     */
    @Parcelize
    object ActionNotFound : TorlatroSDKFailureReason()

    /**
     * The merchant is not logged in.
     */
    @Parcelize
    object NotAuthorized : TorlatroSDKFailureReason()
}
