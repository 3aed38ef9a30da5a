/*
 * Holds a payment's references as a key-value map and moves them through JSON. packToObject copies
 * every entry into a JSON object. The Parcel form is that object's text, which CREATOR parses back
 * through fromJSON.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * The caller's references of a payment: the API reference ("apiReference", the [id]) and any other
 * values that go with it. They are sent to the backend under the request's references and stored
 * with offline payments.
 */
class TransactionReference private constructor(private val values: Map<String, Any>) : Parcelable {

    /**
     * An empty string when no apiReference entry exists.
     */
    val id: String
        get() = values[KEY_ID]?.toString() ?: ""

    /**
     * The value stored under [key], as text.
     */
    operator fun get(key: String): String? = values[key]?.toString()

    /**
     * Writes every value of this reference into [target].
     */
    fun packToObject(target: JSONObject) {
        values.forEach { (key, value) -> target.put(key, value) }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(JSONObject().also { packToObject(it) }.toString())
    }

    override fun describeContents(): Int = 0

    override fun toString() = "TransactionReference[$id]"

    companion object {
        private const val KEY_ID = "apiReference"

        /**
         * Takes every top-level key of the object; nested values are kept as the JSON library
         * returned them.
         */
        fun fromJSON(json: JSONObject): TransactionReference =
            TransactionReference(json.keys().asSequence().associateWith { json.get(it) })

        @JvmField
        val CREATOR = object : Parcelable.Creator<TransactionReference> {
            // readString must give the text writeToParcel wrote; a null there throws.
            override fun createFromParcel(parcel: Parcel) = fromJSON(JSONObject(parcel.readString()!!))
            override fun newArray(size: Int) = arrayOfNulls<TransactionReference>(size)
        }
    }
}
