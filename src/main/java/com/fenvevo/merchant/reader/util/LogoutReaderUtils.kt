/*
 * Resets the reader's session on logout. logout clears credentials by one of two paths, chosen by
 * the auth-login toggle. It then nulls the stored country, the last merchant code and the
 * activation code. clearState separately resets the affiliate model, the order pad, the core
 * manager and the pending response listeners. logout never calls clearState, so a caller that
 * needs both must call each.
 */
package com.fenvevo.merchant.reader.util

import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginToggle
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager
import com.fenvevo.merchant.reader.identitylib.models.IdentityModel
import com.fenvevo.merchant.reader.identitylib.network.rpcActions.rpcActionLogout
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager
import com.fenvevo.merchant.reader.models.AffiliateModel
import com.fenvevo.merchant.reader.models.OrderModel
import com.fenvevo.merchant.reader.network.rpcReaderManager
import com.fenvevo.identity.auth.api.AuthRequestProvider
import java.util.Objects
import javax.inject.Inject

class LogoutReaderUtils @Inject constructor(
    private val identityModel: IdentityModel,
    private val identityAuthLoginToggle: IdentityAuthLoginToggle,
    private val readerPreferencesManager: ReaderPreferencesManager,
    private val identityPreferencesManager: IdentityPreferencesManager,
    private val authRequestProvider: AuthRequestProvider,
    private val affiliateModel: AffiliateModel,
    private val rpcReaderManager: rpcReaderManager,
    private val readerCoreManager: ReaderCoreManager
) {
    /**
     * Runs when the toggle is on: it marks the model as not logged in with auth and clears the
     * auth request provider.
     */
    private fun clearAuthLoginCredentials(identityModel: IdentityModel) {
        Objects.toString(identityModel)
        identityModel.setIsLoggedInWithAuth(false)
        authRequestProvider.clear()
    }

    /**
     * Runs when the toggle is off. A logout action is posted and the token dropped only when an
     * access token exists; the stored password is nulled in every case.
     */
    @Deprecated("")
    private fun clearOldLoginCredentials(identityModel: IdentityModel) {
        Objects.toString(identityModel)
        if (identityModel.accessToken != null) {
            rpcReaderManager.postAction(rpcActionLogout())
            identityModel.clearAccessToken()
        }
        identityPreferencesManager.setPassword(null)
    }

    /**
     * Touches no credentials or preferences, only in-memory session state such as the current
     * order pad and the listeners waiting on responses.
     */
    fun clearState() {
        affiliateModel.reset()
        OrderModel.Instance().clearOrderPad()
        readerCoreManager.reset()
        rpcReaderManager.clearResponseListeners()
    }

    /**
     * Exactly one credential path runs, and the three preference clears after it run on both
     * branches.
     */
    fun logout() {
        if (identityAuthLoginToggle.isEnabled) {
            clearAuthLoginCredentials(identityModel)
        } else {
            clearOldLoginCredentials(identityModel)
        }
        identityPreferencesManager.setCountry(null)
        identityPreferencesManager.setLastLoggedInMerchantCode(null)
        readerPreferencesManager.setActivationCode(null)
    }
}
