/*
 * Defines the refunds contract: callers push Actions into action(), and the resulting State is
 * published through an observable state holder. retrieveCardPayment looks up an earlier card
 * payment and reports through a Callback, asynchronously when it calls the backend. The
 * companion's create wires the implementation with a factory that builds one RefundImpl per
 * RefundInfo, and every refund shares the same network module, translations, app, platform and
 * location info.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import java.util.UUID

interface RefundsManager {

    sealed class Action {

        class ScheduleRefund(val refundInfo: RefundInfo) : Action() {
            override fun toString(): String {
                // Logged transitions show only the reference id, not the full refund details.
                return "ScheduleRefund[${refundInfo.reference.id}]"
            }
        }

        /**
         * Internal actions are sent by the manager itself when a refund it started reaches a final
         * state.
         */
        sealed class Internal : Action() {

            class RefundFinished(val id: UUID) : Internal()
        }
    }

    sealed class State {

        object Empty : State() {
            override fun toString(): String {
                return "Empty"
            }
        }

        /**
         * active holds refunds still running; finished holds refunds that reached Completed or
         * Failed.
         */
        class HasRefunds(
            val active: List<Refund>,
            val finished: List<Refund>
        ) : State(){
            override fun toString(): String {
                return "HasRefunds"
            }
        }
    }

    fun action(action: Action)

    val state: com.torlatro.sdk.commons.state.State<State>

    fun retrieveCardPayment(
        referenceId: String,
        callback: Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>
    )

    /**
     * Contravariant type parameters let a callback written for a supertype of the payload or
     * reason be passed here.
     */
    interface Callback<in Payload : Any, in FailureReason : Any> {

        fun onSuccess(payload: Payload)
        fun onFailure(reason: FailureReason)
    }

    companion object {

        fun create(
            merchantConfig: MerchantConfig,
            networkModule: NetworkModule,
            appInfo: AppInfo,
            locationInfo: LocationInfo,
            translations: Translations
        ): RefundsManager {
            // Invoked once for each refund that is actually scheduled; duplicates are filtered
            // before it runs.
            val factory: (RefundInfo) -> Refund = { refundInfo ->
                RefundImpl(networkModule, translations, refundInfo, appInfo, Platform.info, locationInfo)
            }
            return RefundsManagerImpl(
                merchantConfig = merchantConfig,
                networkModule = networkModule,
                translations = translations,
                refundFactory = factory
            )
        }
    }
}
