/*
 * Decides whether a payment takes the fast contactless flow. The only shown implementation needs
 * two things: a Contactless payment method, and the beta flag in the user's config.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig

/**
 * Tells whether a payment takes the fast contactless flow, in which the backend answers the
 * authorisation with the final result and the last reader commands at once.
 */
internal interface FastContactlessManager {
    fun shouldSupportFastContactlessFlow(method: PaymentMethod, userConfig: UserConfig?): Boolean

    companion object {
        fun create(): FastContactlessManager = object : FastContactlessManager {
            // A null user config, user info or feature list counts as false, because only an
            // explicit true passes the comparison.
            override fun shouldSupportFastContactlessFlow(method: PaymentMethod, userConfig: UserConfig?): Boolean =
                method == PaymentMethod.Contactless &&
                    userConfig?.userInfo?.betaFeatures?.contains(BETA_FLAG_FAST_CONTACTLESS) == true
        }
    }
}

/**
 * Matched by exact membership in the user's beta feature list.
 */
internal const val BETA_FLAG_FAST_CONTACTLESS = "payments-sdk-fast-contactless"
