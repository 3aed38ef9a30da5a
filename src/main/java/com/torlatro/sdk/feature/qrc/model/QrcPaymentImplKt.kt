/*
 * Fills in a payment's reference only when none is set yet, copying every other field unchanged
 * into a new instance.
 */
@file:JvmName("QrcPaymentImplKt")

package com.torlatro.sdk.feature.qrc.model

internal fun QrcPaymentImpl.withReference(reference: String?): QrcPaymentImpl {
    // An existing reference wins: the receiver itself is returned, even if the argument differs or
    // is null.
    if (this.reference != null) {
        return this
    }

    // With a null argument this still builds a copy whose reference stays null.
    return QrcPaymentImpl(
        rawJSON = rawJSON,
        type = type,
        uuid = uuid,
        receiverOrganization = receiverOrganization,
        amount = amount,
        currency = currency,
        country = country,
        referenceNumber = referenceNumber,
        references = references,
        createdAt = createdAt,
        commission = commission,
        details = details,
        reference = reference
    )
}
