/*
 * Describes a QRC payment as nested interfaces for the commission, its model and the details, and
 * builds implementations from the service's JSON in toQrcPayment. That function keeps the whole
 * object's text as rawJSON. Required fields are read with getString, getLong and getDouble, which
 * throw when a field is absent. Optional objects are read with optJSONObject, which returns null,
 * but a nested object that exists must still hold its own required fields.
 */
package com.torlatro.sdk.feature.qrc.model

import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.util.getDoubleOrNull
import com.torlatro.sdk.feature.qrc.util.getLongOrNull
import com.torlatro.sdk.feature.qrc.util.getStringOrNull
import org.json.JSONObject

/**
 * A QRC payment as the QRC service returns it; [toJSON] gives the service's JSON.
 */
interface QrcPayment : Parcelable {
    /**
     * Nullable here, though toQrcPayment always fills it through getString.
     */
    val type: String?
    val uuid: String
    val receiverOrganization: String
    val amount: Long
    val currency: String
    val country: String
    val referenceNumber: String
    /**
     * Holds every key of the references object, each value read with getString.
     */
    val references: BaseQrcReferences?
    val createdAt: String
    /**
     * Optional; when present, it must contain modelId.
     */
    val commission: Commission?
    val details: Details?

    /**
     * The reference that the merchant gave the payment.
     */
    val reference: String?

    fun toJSON(): String

    interface Commission : Parcelable {
        val totalAmount: Long?
        val vatAmount: Long?
        val vatRate: Double?
        val modelId: String
        val model: Model?

        interface Model : Parcelable {
            val fixed: Long?
            val percentage: Double?
        }
    }

    /**
     * Optional; when present, it must contain transactionId.
     */
    interface Details : Parcelable {
        val transactionId: String
        val coordinates: QrcCoordinates?
    }
}

/**
 * Reads a payment of the QRC service; throws JSONException when a required field is missing.
 */
internal fun JSONObject.toQrcPayment(): QrcPayment = QrcPaymentImpl(
    rawJSON = toString(),
    type = getString("type"),
    uuid = getString("uuid"),
    receiverOrganization = getString("receiverOrganization"),
    amount = getLong("amount"),
    currency = getString("currency"),
    country = getString("country"),
    referenceNumber = getString("referenceNumber"),
    references = optJSONObject("references")?.let { json ->
        QrcReferencesInternal(json.keys().asSequence().associateWith { json.getString(it) })
    },
    createdAt = getString("createdAt"),
    commission = optJSONObject("commission")?.let { json ->
        QrcPaymentCommissionImpl(
            totalAmount = json.getLongOrNull("totalAmount"),
            vatAmount = json.getLongOrNull("vatAmount"),
            vatRate = json.getDoubleOrNull("vatRate"),
            modelId = json.getString("modelId"),
            model = json.optJSONObject("model")?.let {
                // Both fields are read through the OrNull helpers, unlike modelId, which must be
                // present.
                QrcPaymentCommissionModelImpl(it.getLongOrNull("fixed"), it.getDoubleOrNull("percentage"))
            },
        )
    },
    details = optJSONObject("details")?.let { json ->
        QrcPaymentDetailsImpl(
            transactionId = json.getString("transactionId"),
            coordinates = json.optJSONObject("coordinates")?.let {
                // The coordinates need both latitude and longitude; getDouble throws if either is
                // missing.
                QrcCoordinates(it.getDouble("latitude"), it.getDouble("longitude"))
            },
        )
    },
    reference = getStringOrNull("reference"),
)
