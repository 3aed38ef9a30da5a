package com.torlatro.sdk.feature.cardreader.ui.readers

import androidx.fragment.app.Fragment

/**
 * Every method has a no-op or empty default, so implementers override only what they need.
 */
interface TransitionController {

    fun onSetupExitTransition(
        destination: Class<out Fragment>,
    ): Unit = Unit

    fun onSetupEnterTransition(
        origin: Class<out Fragment>,
    ): Unit = Unit

    fun getSharedElementTags(): Set<String> = emptySet()
}
