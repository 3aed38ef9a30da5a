/*
 * A generic screen model: one observable state plus a single intent entry point.
 */
package com.torlatro.sdk.feature.cardreader.models

import com.torlatro.sdk.commons.state.State

/**
 * A screen's model: the state it shows and the intents it takes.
 */
interface ViewModel<S, I> {
    val state: State<S>

    fun intent(intent: I)
}
