/*
 * Read-only view of the current merchant for other modules. The merchant streams as a Flow, while
 * country, currency, organization, transaction config, user id and info are read on demand and may
 * be null.
 */
package com.torlatro.sdk.core.user

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.core.Module
import com.torlatro.sdk.core.auth.Merchant
import kotlinx.coroutines.flow.Flow

/**
 * The logged-in merchant and its user config, as the SDK's modules see them. Every value is null
 * while no one is logged in.
 */
interface UserModule : Module, MerchantProvider {
    val merchant: Flow<Merchant>
    val countryId: CountryId?
    val currency: CurrencyId?
    val organizationUUID: String?
    val transactionConfig: TransactionConfig?
    val userID: String?
    val userInfo: UserInfo?
}
