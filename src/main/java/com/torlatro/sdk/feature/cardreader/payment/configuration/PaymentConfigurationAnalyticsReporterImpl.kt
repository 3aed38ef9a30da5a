/*
 * Turns a change between two payment configuration states into tipping analytics events for one
 * reader model. report runs three checks in a fixed order. Each check looks up that reader's
 * gratuity config in the old and new state, and returns quietly if either is missing. A check that
 * sees a relevant difference builds a JSON payload and sends it through dispatchAnalyticsEvent,
 * which wraps it in a Gdp.Event with fixed service, feature and scope. No state is kept between
 * calls, so one report call sends from zero to four events.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import org.json.JSONArray
import org.json.JSONObject

class PaymentConfigurationAnalyticsReporterImpl(
    private val analytics: Analytics
) : PaymentConfigurationAnalyticsReporter {

    /**
     * Maps each gratuity style to the type label sent in payloads; the when has no else branch, so
     * a new GratuityRequestType subtype must be added here before this compiles.
     */
    private fun GratuityRequestType.toAnalyticsValue(): String = when (this) {
        is GratuityRequestType.Extra -> "EXTRA_AMOUNT"
        is GratuityRequestType.Percent -> "PERCENTAGE"
        is GratuityRequestType.Total -> "TOTAL_AMOUNT"
    }

    /**
     * Groups styles into a coarser label: Extra and Total both report Custom, while Percent
     * reports Predefined.
     */
    private fun GratuityRequestType.toTippingStyleAnalyticsValue(): String = when (this) {
        is GratuityRequestType.Extra,
        is GratuityRequestType.Total -> "Custom"
        is GratuityRequestType.Percent -> "Predefined"
    }

    private fun dispatchAnalyticsEvent(
        action: String,
        payload: JSONObject
    ) = analytics.dispatch(
        Gdp.Event(
            service = "Settings",
            feature = "Tipping",
            scope = "TippingSettings",
            action = action,
            payload = payload
        )
    )

    private fun trackTippingEnabledChange(
        readerModel: ReaderModel,
        old: PaymentConfigurationManager.State.HasConfiguration,
        configuration: PaymentConfigurationManager.State.HasConfiguration
    ) {
        // The lookup skips null entries and takes the first config whose reader model matches; if
        // either state has none for this reader, nothing is sent.
        val oldGratuity = old.configuration.gratuityConfigs.find { it?.readerModel == readerModel } ?: return
        val newGratuity = configuration.configuration.gratuityConfigs.find { it?.readerModel == readerModel } ?: return

        // Fires only when the flag flips, for example false to true; a style change with tipping
        // left on is handled by the other checks.
        if (oldGratuity.isEnabled != newGratuity.isEnabled) {
            val payload = JSONObject().apply {
                put("sdkVersionV2", "2.38.2")
                put("isTippingOn", newGratuity.isEnabled)
                put("type", newGratuity.settingStyle.toAnalyticsValue())
                put("readerType", readerModel.identifierInDirectPair())
            }
            dispatchAnalyticsEvent("Activated", payload)
        }
    }

    private fun trackGratuityTypeSelection(
        readerModel: ReaderModel,
        old: PaymentConfigurationManager.State.HasConfiguration,
        configuration: PaymentConfigurationManager.State.HasConfiguration
    ) {
        val oldGratuity = old.configuration.gratuityConfigs.find { it?.readerModel == readerModel } ?: return
        val newGratuity = configuration.configuration.gratuityConfigs.find { it?.readerModel == readerModel } ?: return

        val oldVal: Int = oldGratuity.settingStyle.hexCode
        val newVal: Int = newGratuity.settingStyle.hexCode

        // Sends when the style's hexCode changes, or when tipping goes from off to on even with
        // the same style, so enabling also records the chosen type and style.
        if (oldVal != newVal || (!oldGratuity.isEnabled && newGratuity.isEnabled)) {
            val payload = JSONObject().apply {
                put("sdkVersionV2", "2.38.2")
                put("type", newGratuity.settingStyle.toAnalyticsValue())
                put("style", newGratuity.settingStyle.toTippingStyleAnalyticsValue())
                put("readerType", readerModel.identifierInDirectPair())
            }
            dispatchAnalyticsEvent("SelectedType", payload)
            // The same payload object goes out under two action names.
            dispatchAnalyticsEvent("SelectedStyle", payload)
        }
    }

    private fun trackPercentageOptionsChange(
        readerModel: ReaderModel,
        old: PaymentConfigurationManager.State.HasConfiguration,
        configuration: PaymentConfigurationManager.State.HasConfiguration
    ) {
        // Both the old and the new style must be Percent; switching from Extra to Percent returns
        // here, so presets are reported only for edits made within Percent mode.
        val oldGratuity = old.configuration.gratuityConfigs.find { it?.readerModel == readerModel }
            ?.settingStyle as? GratuityRequestType.Percent ?: return

        val newGratuity = configuration.configuration.gratuityConfigs.find { it?.readerModel == readerModel }
            ?.settingStyle as? GratuityRequestType.Percent ?: return

        if (oldGratuity.options != newGratuity.options) {
            // The payload lists every new option, while the flags below pair positions with zip,
            // so with 3 old and 4 new options only 3 flags are produced.
            val newPercentages = JSONArray(newGratuity.options)
            // One flag per preset position telling whether that value was changed
            val changedPercentages = oldGratuity.options
                .zip(newGratuity.options)
                .map { (it.first.toInt()) != (it.second.toInt()) }
                .let { JSONArray(it) }
            val payload = JSONObject().apply {
                put("sdkVersionV2", "2.38.2")
                put("percentages", newPercentages)
                put("changedValues", changedPercentages)
                put("readerType", readerModel.identifierInDirectPair())
            }
            dispatchAnalyticsEvent("EditedPresetValues", payload)
        }
    }

    override fun report(
        readerModel: ReaderModel,
        old: PaymentConfigurationManager.State.HasConfiguration,
        configuration: PaymentConfigurationManager.State.HasConfiguration
    ) {
        // The checks run independently in this order, so one change can send Activated, then
        // SelectedType and SelectedStyle, then EditedPresetValues.
        trackTippingEnabledChange(readerModel, old, configuration)
        trackGratuityTypeSelection(readerModel, old, configuration)
        trackPercentageOptionsChange(readerModel, old, configuration)
    }
}
