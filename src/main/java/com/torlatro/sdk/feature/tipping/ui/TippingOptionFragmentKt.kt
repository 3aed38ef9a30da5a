/*
 * Lists the four option button ids in grid order: preset buttons first, and the first unpaired
 * slot becomes the custom button.
 */
package com.torlatro.sdk.feature.tipping.ui

import com.torlatro.sdk.feature.tipping.ui.R as ResourceIds

internal val OPTIONS_BUTTONS_ID =
    listOf(
        ResourceIds.id.tipping_custom_amount_option_1,
        ResourceIds.id.tipping_custom_amount_option_2,
        ResourceIds.id.tipping_custom_amount_option_3,
        ResourceIds.id.tipping_custom_amount_option_4,
    )
