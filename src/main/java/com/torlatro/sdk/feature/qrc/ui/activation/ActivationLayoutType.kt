package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.feature.qrc.R
import accessibility.AccessibilityStateChecker

/**
 * Default needs a portrait-only resource with accessibility and font scaling both off. Any other
 * case selects Accessibility.
 */
internal fun Context.toLayoutType(): ActivationLayoutType {
    val isOnlyPortrait: Boolean = resources.getBoolean(R.bool.activation_is_portrait_only)
    val isAccessibilityEnabled = AccessibilityStateChecker.isEnabled(this)
    val isFontScaleEnabled = isFontScaleEnabled

    return when {
        isOnlyPortrait && !isAccessibilityEnabled && !isFontScaleEnabled -> ActivationLayoutType.Default
        else -> ActivationLayoutType.Accessibility
    }
}

/**
 * The activation screen's layout: the carousel over a bottom sheet, or one scrolling page for
 * accessibility services and large fonts.
 */
internal enum class ActivationLayoutType { Default, Accessibility }
