/*
 * Checks the card reader feature's configuration entry points. Before initialisation they throw.
 * After initialisation each action maps to its screen, dev-mode screen, prerequisites and headless
 * answer. The test also drives CardReaderFeatureImpl's reduce function directly through the
 * KeepActive, Stop and Release transitions.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.error.TorlatroApiError
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.offline.api.GetTotalStoredAmountResult
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeatureImpl.Action
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeatureImpl.State
import com.torlatro.sdk.feature.cardreader.ui.devmode.payment.DevModeCardPaymentActivity
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentActivity
import com.torlatro.sdk.feature.cardreader.ui.refunds.RefundsActivity
import com.torlatro.sdk.feature.cardreader.ui.settings.TippingSettingsFragment
import com.torlatro.sdk.feature.cardreader.ui.settings.v3.V3TippingSettingsFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardReaderFeatureTest {
    private val conf = CardReaderFeature.Configuration
    private val reference = TransactionReference.fromJSON(JSONObject().put("apiReference", "ride-1"))

    @After
    fun tearDown() = CardReaderUiTests.tearDown()

    @Test
    fun theFeatureServesOnlyOnceInitializedAndNamesTheScreenAndNeedsOfEachAction() {
        // Clearing the global delegate makes the feature uninitialised, whatever an earlier test
        // left behind.
        delegate = null
        assertThrows(CardReaderFeatureNotInitializedException::class.java) { conf.transactionsManager }

        CardReaderUiTests.initSdk()

        assertTrue(conf.screen(CardReaderAction.Payment(reference, 1_000)) is CardPaymentActivity)
        assertTrue(conf.screen(CardReaderAction.Refund(reference, 500, "ride-0")) is RefundsActivity)
        assertTrue(conf.screen(CardReaderAction.TippingSettings(ReaderModel.DatecsV2)) is TippingSettingsFragment)
        assertTrue(conf.screen(CardReaderAction.TippingSettings(ReaderModel.DatecsV3)) is V3TippingSettingsFragment)
        // A refund needs the network, elevated authentication with the refund scope, and both the
        // location permission and the location feature, in exactly this order.
        assertEquals(
            listOf(
                Prerequisite.SystemFeature.Network, Prerequisite.Authentication.Elevated(Scope.Refund),
                Prerequisite.Permission.Location, Prerequisite.SystemFeature.Location,
            ),
            conf.requirements(CardReaderAction.Refund(reference)),
        )
    }

    @Test
    fun anOfflinePaymentInDevModeHasTheDevModePaymentScreen() {
        CardReaderUiTests.initSdk()
        assertTrue(conf.devModeScreen(CardReaderAction.OfflinePayment(reference, 1_000)) is DevModeCardPaymentActivity)
    }

    @Test
    fun anUpdateNotificationKeepsTheFeatureWorkingAndAStopWaitsForItsEnd() {
        CardReaderUiTests.initSdk()
        // initSdk sets delegate, so it is non-null here.
        val feature = delegate!!

        // reduce is called directly, with no side effects checked. Active plus KeepActive gives
        // the kept state, and that state plus Stop gives KeepActive with stopNext set.
        val kept = feature.reduce(State.Active, Action.KeepActive)
        val stopAsked = feature.reduce(kept, Action.Stop)

        assertTrue(stopAsked is State.KeepActive && stopAsked.stopNext)
        // A pending stop turns into Inactive on release, while a kept state without a stop returns
        // to Active.
        assertEquals(State.Inactive, feature.reduce(stopAsked, Action.Release))
        assertEquals(State.Active, feature.reduce(kept, Action.Release))
        // A stopped feature is not woken by a notification.
        assertEquals(State.Inactive, feature.reduce(State.Inactive, Action.KeepActive))
    }

    @Test
    fun theOfflineApiReportsTheStoredTotalAndRefusesAnActionOfNoOneElse() {
        CardReaderUiTests.initSdk()

        // No offline payments have been stored, so the total is 0.
        val stored = conf.headlessApi(CardReaderAction.Offline.GetTotalStoredAmount) as GetTotalStoredAmountResult.Completed
        val other = conf.headlessApi(CardReaderAction.TippingSettings()) as TorlatroApiError

        assertEquals(0L, stored.payload.totalAmount)
        // TippingSettings has no headless handler, so the API answers with an ActionNotFound
        // error.
        assertEquals(TorlatroSDKFailureReason.ActionNotFound, other.reason)
    }
}
