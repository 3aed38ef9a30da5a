/*
 * Turns user-config updates from the merchant config into a merchant state and serves user lookups
 * from the last config received. start registers an observer and stop removes it; each update
 * stores the config, then publishes LoggedIn or LoggedOut on a state flow that starts as
 * Initializing. The getters read the stored config, so they return null before the first update or
 * after a logout.
 */
package com.torlatro.sdk.core.user

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.auth.Merchant
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.core.log.log
import com.torlatro.sdk.core.log.toLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class UserModuleImpl(
    private val merchantConfig: MerchantConfig,
    private val externalConfig: ExternalConfig?,
) : UserModule, Loggable by loggable("UserModule") {

    /**
     * Written by the observer and read by the getters; Volatile makes each write visible to later
     * reads on other threads.
     */
    @Volatile
    private var userConfig: UserConfig? = null

    private val merchantFlow: MutableStateFlow<Merchant> = MutableStateFlow<Merchant>(Merchant.Initializing)

    /**
     * As a state flow, it gives each new collector the latest merchant and skips a value equal to
     * the current one.
     */
    override val merchant: Flow<Merchant> = merchantFlow.asStateFlow()

    private val observer = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            log("Storing new user config -> ${state.toLog()}")
            val merchant: Merchant = if (state != null) {
                Merchant.LoggedIn(
                    state.userInfo.userUUID,
                    state.userInfo.organizationUUID,
                )
            } else {
                Merchant.LoggedOut
            }
            // The config is stored before the flow changes, so a collector that sees LoggedIn can
            // already read the matching user info.
            userConfig = state
            merchantFlow.value = merchant
        }
    }

    override fun start() {
        debug("Start observing")
        merchantConfig.userConfigState.addObserver(observer)
    }

    override fun stop() {
        debug("Stop observing")
        merchantConfig.userConfigState.removeObserver(observer)
    }

    // When the external config asks for it, a known user is reported as being in the US.
    override val countryId: CountryId?
        get() = if (externalConfig?.getBoolean("SIMULATE_UI_FOR_US_USER", false) == true) {
            // The flag is read on each access; with no external config the check is false and the
            // user's own country is used.
            if (userInfo != null) CountryId.US else null
        } else {
            userInfo?.countryId
        }

    override val currency: CurrencyId?
        get() = userInfo?.currency

    override val currentMerchant: Merchant
        get() = merchantFlow.value

    override val organizationUUID: String?
        get() = userInfo?.organizationUUID

    override val transactionConfig: TransactionConfig?
        get() = userConfig?.transactionConfig

    override val userID: String?
        get() = userInfo?.userUUID

    override val userInfo: UserInfo?
        get() = userConfig?.userInfo
}
