/*
 * Exposes the observable readers state for payments: loading, not initialised, or a list of
 * available readers.
 */
package com.torlatro.sdk.feature.cardreader.payment

/**
 * The readers that payments may choose from, as the readers manager holds them.
 */
interface AvailableReadersProvider {
    val state: com.torlatro.sdk.commons.state.State<State>

    /**
     * Abstract rather than sealed, so a when over it needs an else branch.
     */
    abstract class State {
        object Loading : State() {
            override fun toString() = "Loading"
        }

        /**
         * The readers manager is not started or paused (no user logged in).
         */
        object NotInitialized : State() {
            override fun toString() = "NotInitialized"
        }

        class AvailableReaders(val readers: List<AvailableReader>) : State() {
            /**
             * Prints only the count, e.g. two readers print as AvailableReaders[2].
             */
            override fun toString() = "AvailableReaders[${readers.size}]"
        }
    }
}
