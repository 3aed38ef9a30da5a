/*
 * Describes a button-click analytics event with a fixed name and a bundle that is built once at
 * construction, holding the given description under a single key.
 */
package com.fenvevo.base.analytics.events

import android.os.Bundle
import com.fenvevo.base.analytics.util.AnalyticsEvent

class ButtonClickedAnalyticsEvent(
    description: String,
) : AnalyticsEvent {

    override val name: String
        get() = EVENT_BUTTON_CLICKED

    override val params: Bundle = Bundle().apply {
        putString(PARAM_BUTTON_DESCRIPTION, description)
    }

    private companion object {
        private const val EVENT_BUTTON_CLICKED = "button_clicked"
        private const val PARAM_BUTTON_DESCRIPTION = "button_description"
    }
}
