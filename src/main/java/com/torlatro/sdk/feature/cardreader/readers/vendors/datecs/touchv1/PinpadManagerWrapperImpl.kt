/*
 * Turns the SDK's accessibility, speech, LED, night-mode and UI-lock requests into integer codes
 * and calls on a payment-flow object that is resolved lazily. It also opens a PinpadSocket over
 * the held manager's input and output streams. If resolving that object raises NoSuchMethodError,
 * PaymentFlowManagerMock is used and cached, and its query methods return empty arrays. lockUi
 * builds touch areas from PinpadTouchAreasReader and then applies the app's default night mode
 * again.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import O0.a_2
import O0.b_2
import O0.c_2

import android.content.Context

import androidx.appcompat.app.AppCompatDelegate

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.meta.PlatformClock

import java.util.concurrent.TimeUnit

internal class PinpadManagerWrapperImpl(
    bluepadManager: b_2?,
    private val context: Context,
    private val areasReader: PinpadTouchAreasReader,
    private val clock: PlatformClock,
) : PinpadManagerWrapper {

    /**
     * Kept as a mutable field because openPinpad and the inner mock both read it after
     * construction.
     */
    private var bluepadManager: b_2? = bluepadManager

    /**
     * Resolved on first use and then cached, so once the mock fallback is chosen it stays for the
     * lifetime of this wrapper.
     */
    private val paymentFlowManager: a_2 by lazy {
        @Suppress("SwallowedException")
        try {
            this.bluepadManager ?: throw NullPointerException()
        } catch (e: NoSuchMethodError) {
            return@lazy PaymentFlowManagerMock()
        }
        throw NullPointerException()
    }

    /**
     * Returns null only when setPinpadReady returns false; after that, a null manager or a null
     * stream throws instead of returning null.
     */
    override fun openPinpad(timeout: Long, unit: TimeUnit): PinpadSocket? =
        takeIf { setPinpadReady(timeout, unit) }?.run {
            val manager = bluepadManager ?: throw NullPointerException()
            PinpadSocketImpl(
                manager.input ?: throw NullPointerException(),
                manager.output ?: throw NullPointerException(),
                ::createPinpadOffListener,
            )
        }

    /**
     * Each socket gets this factory, and each call registers a new broadcast receiver on context.
     */
    private fun createPinpadOffListener(callback: () -> Unit): PinpadOffListenerImpl =
        PinpadOffListenerImpl(context, callback)

    override fun setLedLightsVisible(visible: Boolean) {
        paymentFlowManager.setLedLightsVisibility(visible)
    }

    /**
     * Code 1 maps to HighContrast and 2 to Speech, and other codes are dropped; for example [2, 7,
     * 1] gives [Speech, HighContrast].
     */
    override fun availableAccessibilityModes(): List<AccessibilityModeType> {
        return paymentFlowManager.getSupportedAccessibilityModes().asSequence().mapNotNull {
            when (it) {
                1 -> AccessibilityModeType.HighContrast
                2 -> AccessibilityModeType.Speech
                else -> null
            }
        }.toList()
    }

    /**
     * The mode is sent with the same 1/2 codes used above, and the returned codes 1 to 4 map to
     * the four high-contrast types.
     */
    override fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType): List<AccessibilityModeConfig> {
        val accessibilityTypesForMode = when (mode) {
            AccessibilityModeType.HighContrast -> 1
            AccessibilityModeType.Speech -> 2
            else -> return listOf()
        }

        return paymentFlowManager.getSupportedAccessibilityTypesForMode(accessibilityTypesForMode).asSequence()
            .mapNotNull {
                when (it) {
                    1 -> HighContrastModeType.HighContrastWhiteOnBlack
                    2 -> HighContrastModeType.HighContrastBlackOnYellow
                    3 -> HighContrastModeType.HighContrastBlackOnWhite
                    4 -> HighContrastModeType.HighContrastWhiteOnBlue
                    else -> null
                }
            }.toList()
    }

    override fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig?) {
        // A null mode is sent as -1; for example Speech with a null config sends (2, -1).
        val modeToSet = mode?.let { modeType ->
            when (modeType) {
                AccessibilityModeType.HighContrast -> 1
                AccessibilityModeType.Speech -> 2
            }
        } ?: -1

        // Any config outside the four high-contrast types, null included, is sent as -1.
        val configToSet = when (config) {
            HighContrastModeType.HighContrastWhiteOnBlack -> 1
            HighContrastModeType.HighContrastBlackOnYellow -> 2
            HighContrastModeType.HighContrastBlackOnWhite -> 3
            HighContrastModeType.HighContrastWhiteOnBlue -> 4
            else -> -1
        }

        paymentFlowManager.setAccessibilityMode(modeToSet, configToSet)
    }

    /**
     * The amount is given in minor units; the mock returns its plain decimal text, so 1250 becomes
     * "1250".
     */
    override fun formatNumber(number: Long): String =
        paymentFlowManager.formatAmountForTts(number)

    /**
     * NoSuchMethodError is caught so that an implementation without setNightMode leaves the mode
     * unchanged and lockUi still completes.
     */
    override fun setNightMode(mode: Int) {
        @Suppress("SwallowedException", "EmptyCatchBlock")
        try {
            paymentFlowManager.setNightMode(mode)
        } catch (e: NoSuchMethodError) {
            // ignored
        }
    }

    override fun say(id: Long, message: CharSequence) {
        paymentFlowManager.playInstruction(id, message.toString())
    }

    override fun silent(id: Long) {
        paymentFlowManager.stopPlayingInstruction(id)
    }

    private fun setPinpadReady(timeout: Long, unit: TimeUnit): Boolean {
        clock.timeSinceBoot
        unit.toMillis(timeout)
        throw NullPointerException()
    }

    /**
     * Each touch area is added to the builder in the order left, top, right, bottom before the
     * lock is sent.
     */
    override fun lockUi() {
        val builder = c_2.a_2().e(true).c(true).d(true)
        for (rect in areasReader.read()) {
            builder.a(rect.left, rect.top, rect.right, rect.bottom)
        }
        val flowManager = paymentFlowManager
        flowManager.lockUi(builder.b())
        // Runs after lockUi so the app's default night mode from AppCompatDelegate is applied
        // again to the locked UI.
        setNightMode(AppCompatDelegate.getDefaultNightMode())
    }

    override fun unlockUi() {
        val flowManager = paymentFlowManager
        // Sends a freshly built value with no touch areas added and none of the flags that lockUi
        // sets.
        flowManager.lockUi(c_2.a_2().b())
    }

    /**
     * Its query methods return empty arrays, so availableAccessibilityModes and
     * availableConfigurationsForAccessibilityMode return empty lists.
     */
    inner class PaymentFlowManagerMock : a_2 {
        override fun getSupportedAccessibilityModes(): IntArray {
            return intArrayOf()
        }

        override fun getSupportedAccessibilityTypesForMode(mode: Int): IntArray {
            return intArrayOf()
        }

        override fun setAccessibilityMode(mode: Int, type: Int) {
            // do nothing
        }

        override fun playInstruction(instructionId: Long, message: String?) {
            // do nothing
        }

        override fun stopPlayingInstruction(instructionId: Long) {
            // do nothing
        }

        override fun lockUi(touchAreas: c_2?) {
            bluepadManager ?: throw NullPointerException()
            throw NullPointerException()
        }

        /**
         * Text formatting with no locale: the minor-unit count is returned unchanged as decimal
         * digits.
         */
        override fun formatAmountForTts(minorUnits: Long): String = minorUnits.toString()

        fun setLanguage(language: String?) {
            // do nothing
        }

        override fun setLedLightsVisibility(visible: Boolean) {
            bluepadManager ?: throw NullPointerException()
            throw NullPointerException()
        }

        override fun setNightMode(mode: Int) {
            // do nothing
        }
    }
}
