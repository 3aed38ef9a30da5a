/*
 * Supplies the order of the high-contrast options and the frame ids they fill.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.ui.R

internal val HIGH_CONTRAST_MODES = listOf(
    HighContrastModeType.HighContrastWhiteOnBlack,
    HighContrastModeType.HighContrastBlackOnYellow,
    HighContrastModeType.HighContrastBlackOnWhite,
    HighContrastModeType.HighContrastWhiteOnBlue,
)

/**
 * Position i holds the option built from the i-th offered mode, in the same order as
 * HIGH_CONTRAST_MODES.
 */
internal val CARD_FRAMES = listOf(R.id.frame_a11y_1, R.id.frame_a11y_2, R.id.frame_a11y_3, R.id.frame_a11y_4)
