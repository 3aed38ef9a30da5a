/*
 * Declares a closed set of authentication states, the profile Info held by the logged-in state,
 * and the image URL sizes.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TimeZoneId

interface User {

    sealed class AuthState {
        object Initial: AuthState()
        object LoggingIn: AuthState()
        object LoggedOut: AuthState()
        /**
         * Only LoggedIn carries data. The other states are singleton objects, so each compares by
         * identity.
         */
        data class LoggedIn(val info: Info): AuthState()
    }

    interface Info {
        val userId: String?
        val publicName: String?

        val imageUrl: ProfileImageUrl?

        val organizationId: String?
        val timeZone: TimeZoneId
        val country: CountryId?
        val currency: CurrencyId
    }

    interface ProfileImageUrl {
        val small: String
        val medium: String
        val large: String
    }
}
