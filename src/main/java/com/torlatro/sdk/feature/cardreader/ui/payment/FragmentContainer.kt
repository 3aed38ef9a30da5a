/*
 * Bundles a fragment class, a factory creating it, its enter transition and an exit transition
 * chosen by the fragment that follows.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.fragment.app.Fragment
import androidx.transition.Transition

internal class FragmentContainer(
    val tag: Class<out Fragment>,
    val factory: () -> Fragment,
    val enterTransition: Transition?,
    val exitTransition: (Class<out Fragment>) -> Transition?,
)
