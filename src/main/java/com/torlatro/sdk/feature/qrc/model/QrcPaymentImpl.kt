/*
 * Parcelable payment record that keeps its raw JSON text alongside the parsed fields; commission,
 * details and references may be absent, and reference defaults to null.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlinx.parcelize.Parcelize

@Parcelize
internal class QrcPaymentImpl(
    internal val rawJSON: String,
    override val type: String,
    override val uuid: String,
    override val receiverOrganization: String,
    override val amount: Long,
    override val currency: String,
    override val country: String,
    override val referenceNumber: String,
    override val references: BaseQrcReferences?,
    override val createdAt: String,
    override val commission: QrcPayment.Commission?,
    override val details: QrcPayment.Details?,
    override val reference: String? = null
) : QrcPayment {

    /**
     * Returns the stored text as is, without encoding the fields again.
     */
    override fun toJSON(): String = rawJSON
}
