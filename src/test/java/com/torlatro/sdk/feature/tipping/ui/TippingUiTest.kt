/*
 * Exercises the tipping UI in Robolectric. Clicks go to real views, and the main looper is idled
 * after each step so state and views catch up. Results are read back from the view model's state:
 * TipAmountEntered once a tip is paid, and SelectAccessibilityMode once a mode is picked. The
 * tests cover the extra-amount keypad, preset and custom percent options, the accessibility sheet,
 * and spoken instructions in speech mode.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.ViewIntent
import java.util.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The tipping screens hosted as the card payment screen hosts them: InAppTippingUiFragment in the
 * activity, started with the payment's amount, and the activity-scoped view model's result read.
 */
@RunWith(RobolectricTestRunner::class)
class TippingUiTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity, view model and
     * fragment.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Scoped to the activity, so this is the same instance the fragment works with.
     */
    private val viewModel = ViewModelProvider(activity)[TippingViewModel::class.java]

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val tipping = InAppTippingUiFragment()

    /**
     * commitNow attaches the fragment synchronously before the view model is started, so its views
     * exist when the first state arrives.
     */
    private fun start(type: GratuityRequestType, modes: List<AccessibilityModeType> = emptyList(), mode: AccessibilityModeType? = null) {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, tipping).commitNow()
        // 20.00 EUR, at most 20 % tip, keypad digits in whole euros
        viewModel.intent(ViewIntent.Start(2000, Currency.getInstance("EUR"), type, 20, false, modes, mode))
        idle()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun clickInSheet(id: Int): View {
        val sheet = tipping.childFragmentManager.findFragmentByTag(AccessibilityBottomSheet.TAG) as AccessibilityBottomSheet
        val row = sheet.requireView().findViewById<View>(id)
        row.performClick()
        idle()
        return row
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Throws ClassCastException when the current state is not TipAmountEntered, which fails the
     * test.
     */
    private fun entered() = viewModel.state.value as State.TipAmountEntered

    @Test
    fun tipOfferLeadsToTheAmountKeypadAndItsValidation() {
        start(GratuityRequestType.Extra("1.0.0.0"))
        // The total is described as € 20.00 for the 2000 cents passed to Start.
        assertEquals("€ 20.00", activity.findViewById<View>(R.id.totalAmount).contentDescription)

        click(R.id.tipping_add_tip)
        // 5 means 500 cents, which is over the 400 that 20 % of 2000 allows.
        click(R.id.keypad_number_5)
        click(R.id.button_pay)
        assertEquals(getString(R.string.gratuity_over_limit_title), text(R.id.error_text))

        // The action key deletes the 5. Entering 3 then gives 300, under the cap, which clears the
        // error.
        click(R.id.keypad_number_action) // back
        click(R.id.keypad_number_3)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.error_text).visibility)
        click(R.id.button_pay)
        assertEquals(300L, entered().gratuity)
        assertEquals(false, entered().isPreset)
    }

    @Test
    fun presetOptionGivesItsPercentOfTheAmount() {
        start(GratuityRequestType.Percent(listOf(10, 15, 20), "1.0.0.0"))
        // Option 2 is the second preset, 15 %. Its description shows the total, 2000 plus 300, as
        // €23.00.
        assertEquals("15%", optionTitle(R.id.tipping_custom_amount_option_2))
        assertEquals("€23.00", optionDescription(R.id.tipping_custom_amount_option_2))
        // Option 4 comes after the three presets and opens a custom tip.
        assertEquals(getString(R.string.in_app_tipping_custom_tip), optionTitle(R.id.tipping_custom_amount_option_4))

        click(R.id.tipping_custom_amount_option_2)
        assertEquals(300L, entered().gratuity)
        assertTrue(entered().isPreset)
    }

    @Test
    fun customTipInPercentAndAmountIsValidated() {
        start(GratuityRequestType.Percent(listOf(10, 15, 20), "1.0.0.0"))
        click(R.id.tipping_custom_amount_option_4)
        // In the percent tab, 2 then 5 makes 25 %. The button shows 2000 plus 500, and paying
        // reports the cap as 20%.
        click(R.id.keypad_number_2)
        click(R.id.keypad_number_5)
        assertEquals("Pay €25.00", text(R.id.button_pay))
        click(R.id.button_pay)
        assertEquals(activity.getString(R.string.in_app_tipping_percentage_over_limit, "20%"), text(R.id.error_text))

        // Tab 1 switches the keypad to an amount and the entry starts over. 4 means 400 cents,
        // exactly the cap, so paying succeeds.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        click(R.id.keypad_number_4)
        assertEquals("Pay €24.00", text(R.id.button_pay))
        click(R.id.button_pay)
        assertEquals(400L, entered().gratuity)
        assertEquals(false, entered().isPreset)
    }

    @Test
    fun accessibilitySheetSelectsSpeechOrHighContrast() {
        // Both modes are offered, so the sheet shows both rows.
        start(GratuityRequestType.Percent(listOf(10), "1.0.0.0"), listOf(AccessibilityModeType.HighContrast, AccessibilityModeType.Speech))
        click(R.id.tipping_accessibility_button)
        clickInSheet(R.id.row_speech)
        assertEquals(AccessibilityModeType.Speech, (viewModel.state.value as State.SelectAccessibilityMode).accessibilityModeType)

        // the card payment screen starts the tipping again in the chosen mode; without speech
        // support the sheet offers high contrast alone
        viewModel.intent(ViewIntent.Start(2000, Currency.getInstance("EUR"), GratuityRequestType.Percent(listOf(10), "1.0.0.0"), 20, false, listOf(AccessibilityModeType.HighContrast)))
        idle()
        click(R.id.tipping_accessibility_button)
        // With speech missing from the offered modes, its row is GONE.
        assertEquals(View.GONE, clickInSheet(R.id.row_speech).visibility)
        clickInSheet(R.id.row_high_contrast)
        assertEquals(AccessibilityModeType.HighContrast, (viewModel.state.value as State.SelectAccessibilityMode).accessibilityModeType)
    }

    @Test
    fun speechModeReadsTheCustomTipInstructionsAloud() {
        val said = mutableListOf<String>()
        // The delegate is registered in the global context before start, so every spoken message
        // lands in said.
        TorlatroGlobalContext.Initializer.single(KeyTag(PaymentsAccessibilityDelegate::class.java)) { _ ->
            object : PaymentsAccessibilityDelegate {
                override fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig?) = Unit
                override fun formatNumber(number: Long) = number.toString()
                override fun say(id: Long, message: CharSequence) {
                    said += message.toString()
                }
            }
        }
        start(GratuityRequestType.Percent(listOf(10), "1.0.0.0"), listOf(AccessibilityModeType.Speech), AccessibilityModeType.Speech)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.helper_view).visibility)

        // With a single preset, option 2 is the custom tip. 5 means 5 %, 100 cents, so the total
        // read out is €21.00.
        click(R.id.tipping_custom_amount_option_2)
        click(R.id.keypad_number_5)
        // Exactly two messages are spoken: the custom tip instructions, then the current tip.
        assertEquals(
            listOf(
                getString(R.string.speech_in_app_tipping_custom_tip_instructions),
                activity.getString(R.string.speech_in_app_tipping_current_tip, activity.getString(R.string.speech_in_app_percent, "5"), "€21.00"),
            ),
            said,
        )
    }

    private fun getString(id: Int) = activity.getString(id)

    /**
     * Each option is an included layout, so its title and description are looked up inside the
     * option view.
     */
    private fun optionTitle(id: Int) = activity.findViewById<View>(id).findViewById<TextView>(R.id.preset_tip_amount_title).text.toString()

    private fun optionDescription(id: Int) = activity.findViewById<View>(id).findViewById<TextView>(R.id.preset_tip_amount_description).text.toString()
}
