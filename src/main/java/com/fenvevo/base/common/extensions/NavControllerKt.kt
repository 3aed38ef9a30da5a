package com.fenvevo.base.common.extensions

import androidx.navigation.NavController
import androidx.navigation.NavDirections

/**
 * Navigates with [direction] only if the current destination has its action;
 * otherwise nothing happens.
 */
fun NavController.navigateSafe(direction: NavDirections) {
    // A null current destination also counts as having no action.
    val action = currentDestination
        ?.getAction(direction.actionId)
    if (action != null) navigate(direction)
}
