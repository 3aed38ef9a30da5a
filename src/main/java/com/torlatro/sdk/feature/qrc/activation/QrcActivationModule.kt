/*
 * Drives QR-code payment activation for one organization as cold Flows of ActivationState.
 * Construction reads the user's feature list and organization settings once, and checkActivation
 * derives a state from them locally. activate reads the last known location, sends an activation
 * request, then polls the backend with the returned ack until it gets a non-pending answer or
 * reaches the poll limit. Both network calls are callback-based, are bridged into suspending
 * functions and send the per-module sessionId. toggleEnabled only flips the locally stored enabled
 * flag, which also feeds every Activated state.
 */
package com.torlatro.sdk.feature.qrc.activation

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.get
import com.zalsavel.android.core.data.result.onErrorResume
import com.torlatro.android.entities.OrganizationSettings
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.UUIDFactory
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.qrc.model.QrcCoordinates
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.QrcActivateOrganizationResult
import com.torlatro.sdk.feature.qrc.network.QrcCheckActivationResult
import com.torlatro.sdk.feature.qrc.network.QrcService
import com.torlatro.sdk.feature.qrc.network.create
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient

internal class QrcActivationModule(
    private val qrcPaymentType: QrcPaymentType,
    private val userInfo: UserInfo?,
    private val storage: ActivationStorage,
    okHttpClient: OkHttpClient,
    private val locationInfo: LocationInfo
) : Loggable {

    /**
     * States handed to collectors; toString returns the description, so Activated shows its flag,
     * e.g. Activated(true), while ActivationFailed prints without its reason.
     */
    sealed class ActivationState(private val description: String) {
        object Unknown : ActivationState("Unknown")
        object FeatureNotEnabled : ActivationState("FeatureNotEnabled")
        object Activating : ActivationState("Activating")
        class ActivationFailed(val reason: QrcActivationFailureReason) : ActivationState("ActivationFailed")
        object NotActivated : ActivationState("NotActivated")
        class Activated(val enabled: Boolean) : ActivationState("Activated($enabled)")
        override fun toString() = description
    }

    /**
     * Created once per module and sent with the activation request and every status poll, so all
     * polls of one activation share an id.
     */
    private val sessionId = UUIDFactory.createUUID1()
    /**
     * Builds a fresh service on each call from a copy of the shared client; a non-null timeout
     * overrides only the connect timeout, in seconds, so polls use 90 while the activation request
     * keeps the client default.
     */
    private val provideService = { id: UUID, timeoutSec: Long? ->
        val builder = okHttpClient.newBuilder()
        timeoutSec?.let { builder.connectTimeout(it, TimeUnit.SECONDS) }
        QrcService.create(qrcPaymentType, id, builder.build(), Log.get("QrcActivationModule"))
    }
    private val organizationId = userInfo?.organizationUUID
    /**
     * Feature key looked up in the user's feature list; constructing the module with Klarna throws
     * IllegalArgumentException here, before the settings fields below are computed.
     */
    private val featureQrcInStore = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "PAYPAL_QRC"
        QrcPaymentType.Venmo -> "VENMO_QRC"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("QrcActivationModule doesn't handle Klarna yet")
    }
    /**
     * False when there is no user or no feature list. These three flags are computed once at
     * construction, so later calls see the same values.
     */
    private val isFeatureEnabled = userInfo?.features?.contains(featureQrcInStore) ?: false
    private val hasFeatureSettings = hasFeatureSettings(userInfo?.organizationSettings)
    private val isFeatureCheckoutEnabled = isFeatureCheckoutEnabled(userInfo?.organizationSettings)

    /**
     * Emits the initial state, then the state derived from the user's features and organization settings.
     */
    fun checkActivation(): Flow<ActivationState> = flow {
        emit(initial())
        if (userInfo == null || organizationId == null) {
            emit(notAuthenticated())
        } else when {
            // Branch order matters: the feature flag is checked first, then checkout. For example,
            // PayPal with the feature present and payPalQrcSettings present but isCheckoutEnabled
            // false reaches NotActivated; with no settings at all it falls to the NotAuthenticated
            // failure.
            !isFeatureEnabled -> emit(notEnabled())
            // Activated carries the locally stored enabled flag for this organization, not a
            // backend value.
            isFeatureCheckoutEnabled -> emit(activated(storage.isEnabled(organizationId)))
            hasFeatureSettings -> emit(notActivated())
            else -> emit(notAuthenticated())
        }
    }

    fun activate(): Flow<ActivationState> = flow {
        if (userInfo == null || organizationId == null) {
            // A missing user or organization fails at once, without Activating being emitted
            // first.
            emit(notAuthenticated())
            return@flow
        } else {
            emit(activating())
        }
        val location = locationInfo.lastKnown
        // Without a cached location no request is made, and the flow ends with
        // LocationFetchFailed.
        if (location == null) {
            emit(activationFailed(QrcActivationFailureReason.LocationFetchFailed))
            return@flow
        }

        val coordinates = QrcCoordinates(location.latitude, location.longitude)
        val (status, ack) = activateOrganization(coordinates)
        // On success this emits Activating a second time, since activating() was already emitted
        // above.
        emit(status)
        // Polling starts only for an accepted request; every failure result carries a null ack and
        // ends the flow here.
        if (status is ActivationState.Activating && ack != null) {
            emitAll(onCheckActivation(organizationId, sessionId, ack))
        }
        // Off the main thread: the last known location may wait for a fresh fix, which the main
        // looper delivers.
    }.flowOn(Dispatchers.IO)

    /**
     * Returns Activated with whatever storage.setEnabled returns, or the NotAuthenticated failure
     * when there is no organization id.
     */
    fun toggleEnabled(enabled: Boolean): ActivationState =
        organizationId?.let { activated(storage.setEnabled(it, enabled)) } ?: notAuthenticated()

    /**
     * Makes one status request and suspends until its callback resumes the coroutine. Activated
     * reads the stored enabled flag, Retry maps to Activating so the caller polls again, and any
     * other result becomes a failure via toReason; a transport Failure passes through and
     * onErrorResume replaces it with NetworkError before get() unwraps the state.
     */
    private suspend fun checkActivation(organisationId: String, id: UUID, ack: String): ActivationState {
        return suspendCancellableCoroutine { continuation ->
            provideService(id, 90).checkActivation(ack) { result ->
                continuation.resume(
                    when (result) {
                        is Success -> Success(
                            when (val value = result.value) {
                                is QrcCheckActivationResult.Activated -> activated(storage.isEnabled(organisationId))
                                is QrcCheckActivationResult.Retry -> activating()
                                else -> activationFailed(value.toReason())
                            }
                        )
                        is Failure -> result
                    }
                        .onErrorResume { activationFailed(QrcActivationFailureReason.NetworkError) }
                        .get()
                )
            }
        }
    }

    // Polls the backend up to 20 times while the activation is still pending.
    private fun onCheckActivation(organisationId: String, id: UUID, ack: String): Flow<ActivationState> = flow {
        // Polls run back to back; nothing here waits between them, so pacing comes only from each
        // request's duration. Any non-Activating state, success or failure, ends the flow.
        repeat(20) {
            val status = checkActivation(organisationId, id, ack)
            emit(status)
            if (status !is ActivationState.Activating) {
                return@flow
            }
        }
        // Reached only after 20 Activating answers in a row, e.g. 20 Retry results give 20
        // Activating emissions followed by NotActivated.
        emit(notActivated())
    }

    /**
     * Like the private checkActivation, but returns the state paired with the ack the polls need;
     * only an Activating result has a non-null ack, and a transport failure becomes NetworkError
     * with no ack.
     */
    private suspend fun activateOrganization(coordinates: QrcCoordinates) =
        suspendCancellableCoroutine<Pair<ActivationState, String?>> { continuation ->
            provideService(sessionId, null).activateOrganization(coordinates) { result ->
                continuation.resume(
                    when (result) {
                        is Success -> Success(
                            when (val value = result.value) {
                                is QrcActivateOrganizationResult.Activating -> {
                                    activating() to value.ack
                                }
                                else -> {
                                    activationFailed(value.toReason()) to null
                                }
                            }
                        )
                        is Failure -> result
                    }
                        .onErrorResume { activationFailed(QrcActivationFailureReason.NetworkError) to null }
                        .get()
                )
            }
        }

    /**
     * True when settings for this payment type exist, whether or not checkout is enabled; used to
     * tell NotActivated from the NotAuthenticated failure.
     */
    private fun hasFeatureSettings(organizationSettings: OrganizationSettings?) = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> organizationSettings?.payPalQrcSettings != null
        QrcPaymentType.Venmo -> organizationSettings?.venmoQrcSettings != null
        QrcPaymentType.Klarna -> false
    }

    /**
     * A missing settings object or flag counts as false.
     */
    private fun isFeatureCheckoutEnabled(organizationSettings: OrganizationSettings?) = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> organizationSettings?.payPalQrcSettings?.isCheckoutEnabled ?: false
        QrcPaymentType.Venmo -> organizationSettings?.venmoQrcSettings?.isCheckoutEnabled ?: false
        QrcPaymentType.Klarna -> false
    }

    /**
     * Only FeatureNotEnabled and BackendError keep their own reasons; input-format, seller-data
     * and any other result all map to TechnicalError.
     */
    private fun QrcActivateOrganizationResult.toReason() = when (this) {
        is QrcActivateOrganizationResult.FeatureNotEnabled -> QrcActivationFailureReason.FeatureNotEnabled
        is QrcActivateOrganizationResult.InvalidInputFormat -> QrcActivationFailureReason.TechnicalError
        is QrcActivateOrganizationResult.SellerDataError -> QrcActivationFailureReason.TechnicalError
        is QrcActivateOrganizationResult.BackendError -> QrcActivationFailureReason.BackendError
        else -> QrcActivationFailureReason.TechnicalError
    }

    /**
     * Same mapping for status polls, with NotFound also treated as TechnicalError.
     */
    private fun QrcCheckActivationResult.toReason() = when (this) {
        is QrcCheckActivationResult.FeatureNotEnabled -> QrcActivationFailureReason.FeatureNotEnabled
        is QrcCheckActivationResult.NotFound -> QrcActivationFailureReason.TechnicalError
        is QrcCheckActivationResult.SellerDataError -> QrcActivationFailureReason.TechnicalError
        is QrcCheckActivationResult.BackendError -> QrcActivationFailureReason.BackendError
        else -> QrcActivationFailureReason.TechnicalError
    }

    /**
     * The factories below are the only place each state is built; a missing user or organization
     * is reported as an ActivationFailed with NotAuthenticated rather than as a state of its own.
     */
    private fun initial(): ActivationState = ActivationState.Unknown

    private fun notAuthenticated(): ActivationState = activationFailed(QrcActivationFailureReason.NotAuthenticated)

    private fun notEnabled(): ActivationState = ActivationState.FeatureNotEnabled

    private fun notActivated(): ActivationState = ActivationState.NotActivated

    private fun activating(): ActivationState = ActivationState.Activating

    private fun activated(enabled: Boolean): ActivationState = ActivationState.Activated(enabled)

    private fun activationFailed(reason: QrcActivationFailureReason): ActivationState =
        ActivationState.ActivationFailed(reason)
}
