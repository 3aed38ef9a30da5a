/*
 * Picks, on each call, between a fragment from the tx result API and a legacy TxFailedFragment or
 * TxSuccessFragment, depending on a feature flag. Every public method hands two fragment-building
 * lambdas to switchBasedOnFeatureFlag, which runs only one of them. On the enabled path, every
 * failure variant calls the same txResultApi.createTransactionFailedScreen() with no arguments.
 * That means the error message, status, code and screen data reach only the legacy fragments.
 * Success screens on the enabled path are built by TransactionSuccessScreenFactory.
 */
package com.fenvevo.merchant.reader.helpers

import androidx.fragment.app.Fragment
import com.fenvevo.merchant.reader.models.TransactionStatus
import com.fenvevo.merchant.reader.serverdriven.model.Screen
import com.fenvevo.merchant.reader.ui.fragments.TxFailedFragment
import com.fenvevo.merchant.reader.ui.fragments.TxSuccessFragment
import com.fenvevo.txresult.api.TxResultApi
import javax.inject.Inject

class TransactionStatusScreenMigrationHelper @Inject constructor(
    private val txResultApi: TxResultApi,
    private val transactionStatusScreenFeatureFlag: TransactionStatusScreenFeatureFlag,
    private val transactionSuccessScreenFactory: TransactionSuccessScreenFactory,
) {
    /**
     * errorMessage, status and errorCode are used only when the flag is disabled; the enabled path
     * ignores them.
     */
    fun createTransactionFailedScreen(
        errorMessage: String?,
        status: TransactionStatus,
        errorCode: Int,
    ): Fragment {
        return switchBasedOnFeatureFlag(
            actionIfEnabled = {
                txResultApi.createTransactionFailedScreen()
            },
            actionIfDisabled = {
                TxFailedFragment.newInstance(errorMessage, status, errorCode)
            },
        )
    }

    @JvmOverloads
    fun createTransactionSuccessScreen(screenData: Screen? = null): Fragment {
        return switchBasedOnFeatureFlag(
            actionIfEnabled = {
                transactionSuccessScreenFactory.create(screenData)
            },
            actionIfDisabled = {
                TxSuccessFragment.newInstance(screenData)
            },
        )
    }

    /**
     * screenData is passed only to the legacy fragment; the enabled path builds the generic failed
     * screen without it.
     */
    fun createTransactionFailedScreen(screenData: Screen): Fragment {
        return switchBasedOnFeatureFlag(
            actionIfEnabled = {
                txResultApi.createTransactionFailedScreen()
            },
            actionIfDisabled = {
                TxFailedFragment.newInstance(screenData)
            },
        )
    }

    /**
     * Both this method and the connection-lost variant map to the same generic failed screen when
     * the flag is enabled, so the specific reason is only visible on the legacy path.
     */
    fun createTransactionFailedScreenForAppUpdate(): Fragment {
        return switchBasedOnFeatureFlag(
            actionIfEnabled = {
                txResultApi.createTransactionFailedScreen()
            },
            actionIfDisabled = {
                TxFailedFragment.newInstanceForAppUpdate()
            },
        )
    }

    fun createTransactionFailedScreenForConnectionLost(): Fragment {
        return switchBasedOnFeatureFlag(
            actionIfEnabled = {
                txResultApi.createTransactionFailedScreen()
            },
            actionIfDisabled = {
                TxFailedFragment.newInstanceForConnectionLost()
            },
        )
    }

    // Uses the tx result screens when the feature flag is enabled, the legacy fragments otherwise.
    private fun switchBasedOnFeatureFlag(
        actionIfEnabled: () -> Fragment,
        actionIfDisabled: () -> Fragment,
    ): Fragment {
        // The flag is queried on every call, not cached, so a change applies to the next screen
        // created. The lambda for the other path is never invoked, so its fragment is never
        // constructed.
        return if (transactionStatusScreenFeatureFlag.isEnabled()) {
            actionIfEnabled()
        } else {
            actionIfDisabled()
        }
    }
}
