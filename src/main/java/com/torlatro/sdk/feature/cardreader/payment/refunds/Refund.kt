/*
 * Describes a refund as a state machine: callers observe state and drive it through action. Every
 * state after Initial carries the RefundInfo, and Failed and Completed add the reason or payload.
 * The Internal actions carry those same outcomes. Each toString returns a fixed name without the
 * data, so State.Completed and Action.Internal.Completed both print as "Completed".
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import java.util.UUID

interface Refund {

    val id: UUID?

    val state: com.torlatro.sdk.commons.state.State<State>

    val reference: TransactionReference

    fun action(action: Action)

    sealed class State {

        object Initial : State() {
            override fun toString() = "Initial"
        }

        class WaitingConfirmation(val refundInfo: RefundInfo) : State() {
            override fun toString() = "WaitingConfirmation"
        }

        class Refunding(val refundInfo: RefundInfo) : State() {
            override fun toString() = "Refunding"
        }

        class Failed(val refundInfo: RefundInfo, val reason: RefundFailureReason) : State() {
            override fun toString() = "Failed"
        }

        class Completed(val refundInfo: RefundInfo, val payload: RefundPayload) : State() {
            override fun toString() = "Completed"
        }
    }

    sealed class Action {

        object Start : Action() {
            override fun toString() = "Start"
        }

        object Confirm : Action() {
            override fun toString() = "Confirm"
        }

        object Cancel : Action() {
            override fun toString() = "Cancel"
        }

        /**
         * Internal is sealed, so Completed and Failed are its only subclasses, and each holds the
         * outcome that the matching State keeps.
         */
        sealed class Internal : Action() {
            class Completed(val payload: RefundPayload) : Internal() {
                override fun toString() = "Completed"
            }

            class Failed(val reason: RefundFailureReason) : Internal() {
                override fun toString() = "Failed"
            }
        }
    }
}
