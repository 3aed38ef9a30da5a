package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.payment.PaymentTypeValidator
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsAdapter
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.network.QrcService
import com.torlatro.sdk.feature.qrc.network.QrcSocket
import com.torlatro.sdk.feature.qrc.network.ReferenceInterceptor
import com.torlatro.sdk.feature.qrc.network.create

import okhttp3.OkHttpClient

/**
 * The reference interceptor is added only when info.reference is non-null. Otherwise the caller's
 * client is used as is.
 */
internal fun QrcTransactionInternal.Companion.create(
    qrcPaymentType: QrcPaymentType, info: QrcTransactionInfoInternal,
    validator: PaymentTypeValidator,
    okHttpClient: OkHttpClient, locationInfo: LocationInfo,
    reporterAdapter: TransactionAnalyticsAdapter, eventsLoop: EventsLoop, log: Log
): QrcTransactionInternal {
    // A client that carries the transaction reference, when one is given
    val updatedClient = info.reference?.run { okHttpClient.newBuilder().a(ReferenceInterceptor(this)).build() } ?: okHttpClient
    // Built on updatedClient, so service calls carry the same reference as the socket.
    val qrcService = QrcService.create(qrcPaymentType, info.id, updatedClient, log)
    return QrcTransactionInternalImpl(
        info,
        validator,
        qrcService,
        { QrcSocket.create(info.id, updatedClient, eventsLoop, log) },
        locationInfo, reporterAdapter, eventsLoop, log
    )
}

/**
 * Takes an existing service and socket. Every call of the socket lambda returns this one instance.
 */
internal fun QrcTransactionInternal.Companion.create(
    info: QrcTransactionInfoInternal,
    validator: PaymentTypeValidator,
    service: QrcService,
    socket: QrcSocket,
    stateFactory: ((QrcTransactionInternal.State, QrcTransactionInternal.State) -> Unit) -> MutableState<QrcTransactionInternal.State>,
    locationInfo: LocationInfo,
    eventsLoop: EventsLoop,
    log: Log,
    analytics: TransactionAnalyticsAdapter
): QrcTransactionInternal {
    return QrcTransactionInternalImpl(
        info,
        validator,
        service,
        { socket },
        locationInfo,
        analytics,
        eventsLoop,
        log,
        stateFactory
    )
}

/**
 * Only Cancelled and Timeout keep a distinct reason. Every other socket error becomes
 * TechnicalError.
 */
internal fun QrcSocket.ErrorType.toFailureReason(): QrcTransactionFailureReason {
    return when (this) {
        is QrcSocket.ErrorType.Cancelled -> QrcTransactionFailureReason.CancelledByBuyer
        is QrcSocket.ErrorType.CaptureIssue -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.Failed -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.FailedToHandle -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.IllegalState -> QrcTransactionFailureReason.TechnicalError
        is QrcSocket.ErrorType.Timeout -> QrcTransactionFailureReason.Timeout
        is QrcSocket.ErrorType.Unknown -> QrcTransactionFailureReason.TechnicalError
    }
}
