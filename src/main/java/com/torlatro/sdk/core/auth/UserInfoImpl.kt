/*
 * Data-class implementation of User.Info, giving value equality, copy and toString over all seven
 * fields. Only timeZone and currency are non-null.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TimeZoneId

data class UserInfoImpl(
    override val userId: String?,
    override val publicName: String?,
    override val imageUrl: User.ProfileImageUrl?,
    override val organizationId: String?,
    override val timeZone: TimeZoneId,
    override val country: CountryId?,
    override val currency: CurrencyId
) : User.Info
