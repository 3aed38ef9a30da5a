/*
 * Wraps a FailureReason as the failed variant of an API result.
 */
package com.torlatro.sdk.core.error

import com.torlatro.sdk.ui.FailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

internal class TorlatroApiError(override val reason: FailureReason) :
    TorlatroApiResult.Failed
