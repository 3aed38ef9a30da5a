/*
 * Drives two activation screens under Robolectric. One launches the activation action, checks that
 * the carousel has four pages, presses the bottom-sheet activate button once it is visible, and
 * waits for the sheet title to change to the "on" text. The other only checks that a container's
 * own intent shows that container. Both start the SDK through QrcTests, which also tears it down
 * after each case.
 */
package com.torlatro.sdk.feature.qrc

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.paypal.R as PayPalR
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragment
import com.torlatro.sdk.feature.qrc.venmo.ui.activation.VenmoQrcActivationContainer
import com.torlatro.sdk.features.ActionUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QrcActivationTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = QrcTests.tearDown()

    @Test
    fun theMerchantReadsTheCarouselAndActivatesFromTheBottomSheet() {
        QrcTests.initSdk()
        val activity = QrcTests.launch(ActionUtils.show(PayPalQrcAction.Activation, app))
        val view = QrcTests.await { QrcTests.fragment<ActivationFragment>(activity) }.requireView()

        // The carousel must hold exactly four pages.
        assertEquals(4, view.findViewById<ViewPager2>(R.id.activation_viewpager).adapter!!.itemCount)
        // The button becomes visible only after the sheet has loaded, so the test waits for it
        // instead of reading it at once.
        val activate = QrcTests.await {
            view.findViewById<Button>(R.id.activation_bottom_sheet_content_active_button).takeIf { it.visibility == View.VISIBLE }
        }
        assertEquals(app.getString(PayPalR.string.paypal_qrc_activation_activate_button), activate.text.toString())
        activate.performClick()

        // After activation the sheet title switches to this string; the wait ends once the text
        // matches.
        val on = app.getString(PayPalR.string.paypal_qrc_activation_toggle_on_title_sdk)
        QrcTests.await { view.findViewById<TextView>(R.id.activation_bottom_sheet_content_title).takeIf { it.text.toString() == on } }
    }

    @Test
    fun venmosActivationIntentOpensVenmosActivationScreen() {
        QrcTests.initSdk()
        // Opened through the container's own newIntent rather than an action, and the container
        // fragment must appear.
        val activity = QrcTests.launch(VenmoQrcActivationContainer.newIntent(app))
        QrcTests.await { QrcTests.fragment<VenmoQrcActivationContainer>(activity) }
    }
}
