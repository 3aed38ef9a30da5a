/*
 * The dev-mode counterpart of requirements and screen: a feature returns the prerequisites and the
 * fake screen for an action.
 */
package com.torlatro.sdk.features

import androidx.fragment.app.Fragment
import com.torlatro.sdk.core.permission.Prerequisite

/**
 * A feature with fake screens for the dev mode ([com.torlatro.sdk.Configuration.isDevMode]).
 */
interface DevModeFeature {
    fun devModeRequirements(action: Action): List<Prerequisite>

    fun devModeScreen(action: Action): Fragment
}
