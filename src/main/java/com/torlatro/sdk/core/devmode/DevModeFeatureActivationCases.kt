/*
 * Enumerates the feature activation flows offered in dev mode (success, error, in review,
 * rejected), each carrying its label string resource.
 */
package com.torlatro.sdk.core.devmode

import com.torlatro.sdk.R

internal enum class DevModeFeatureActivationCases(override val nameResId: Int) : DevModeCase {
    SuccessFlow(R.string.dev_mode_feature_activation_success_flow),
    ErrorFlow(R.string.dev_mode_feature_activation_error_flow),
    InReviewFlow(R.string.dev_mode_feature_activation_in_review_flow),
    RejectedFlow(R.string.dev_mode_feature_activation_rejected_flow)
}
