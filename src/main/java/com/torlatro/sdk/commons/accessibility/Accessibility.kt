/*
 * Collects screen-reader helpers built on the platform's AccessibilityManager and the AndroidX
 * delegate classes. The helpers that announce text or move focus first check that accessibility is
 * enabled, and a missing manager counts as disabled. The others only change what views report,
 * which the system reads whenever a screen reader runs.
 */
@file:JvmName("Accessibility")

package com.torlatro.sdk.commons.accessibility

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * Null when the system service is unavailable or isn't an AccessibilityManager.
 */
fun Context.getAccessibilityManager(): AccessibilityManager? =
    getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager

/**
 * Has the screen reader say [text]; does nothing while accessibility is off.
 */
fun announceText(manager: AccessibilityManager?, text: String) {
    if (manager == null || !manager.isEnabled) return
    // AccessibilityEvent.obtain is deprecated on newer API levels, hence the suppression; the
    // announcement's words go in the event's text list.
    @Suppress("DEPRECATION")
    val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT)
    event.text.add(text)
    manager.sendAccessibilityEvent(event)
}

/**
 * True when the user made the system font larger than normal.
 */
val Context.isFontScaleEnabled: Boolean
    get() = resources.configuration.fontScale > 1f

/**
 * Moves the screen reader's focus to this view, when accessibility is on or [force] is set.
 * [sendEvent] also reports the view as focused.
 */
fun View.requestAccessibilityFocus(sendEvent: Boolean = false, force: Boolean = false) {
    // A null manager counts as disabled; force skips the check entirely, so focus moves even with
    // no screen reader running.
    if (!force && context.getAccessibilityManager()?.isEnabled != true) return
    performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
    if (sendEvent) sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
}

/**
 * Says [announcement], if any, and moves the screen reader's focus to this view.
 */
fun View.requestAccessibilityFocus(announcement: String?, force: Boolean) {
    // The announcement goes out before the focus moves, and a null one is skipped.
    announcement?.let { announceForAccessibility(it) }
    requestAccessibilityFocus(sendEvent = false, force = force)
}

/**
 * Has the screen reader read [number] digit by digit, "1 2 3 4" rather than "one thousand...".
 */
fun TextView.setContentDescriptionForNumberAsDigits(number: String?) {
    // "1234" becomes "1 2 3 4"; a null number clears the description.
    contentDescription = number?.toCharArray()?.joinToString(" ")
}

/**
 * Hides every view inside this one from the screen reader, so that only this view is read.
 */
fun ViewGroup.disableAccessibilityForNestedViews() {
    // Recurses through every level; the group itself keeps its own importance, so it stays
    // readable.
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        child.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        (child as? ViewGroup)?.disableAccessibilityForNestedViews()
    }
}

/**
 * Collects optional overrides for the node info; values never set leave the platform's defaults in
 * place.
 */
class AccessibilityDelegateBuilder {
    private var className: CharSequence? = null
    private var clickable: Boolean? = null

    fun className(name: CharSequence) { className = name }

    fun isClickable(value: Boolean) { clickable = value }

    internal fun build() = object : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // The default node info is filled in first, and then only the values that were set
            // replace it.
            className?.let { info.className = it }
            clickable?.let { info.isClickable = it }
        }
    }
}

/**
 * Sets what the screen reader says this view is, e.g. its class and whether it is clickable.
 */
fun View.setAccessibilityDelegateBuilder(init: AccessibilityDelegateBuilder.() -> Unit) {
    // Replaces any delegate the view had with one built from the configured values.
    ViewCompat.setAccessibilityDelegate(this, AccessibilityDelegateBuilder().apply(init).build())
}
