/*
 * Holds an optional transaction code and ID together with a map of receipt URLs, and flattens them
 * into a Parcel. The two nullable strings are written first, then the map size, then each key
 * followed by its value. The reader rebuilds the map in that same order.
 */
package com.fenvevo.txresult.api.model

import android.os.Parcel
import android.os.Parcelable
import java.util.LinkedHashMap

data class TransactionMetaData(
    val transactionCode: String? = null,
    val transactionId: String? = null,
    val transactionReceiptUrls: Map<String, String> = emptyMap(),
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(transactionCode)
        parcel.writeString(transactionId)
        // The count comes first so the reader knows how many pairs follow. For example, two
        // entries are written as 2, k1, v1, k2, v2.
        parcel.writeInt(transactionReceiptUrls.size)
        transactionReceiptUrls.forEach { (key, value) ->
            parcel.writeString(key)
            parcel.writeString(value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TransactionMetaData> {

        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): TransactionMetaData {
            val transactionCode: String? = parcel.readString()
            val transactionId: String? = parcel.readString()
            val size = parcel.readInt()
            // LinkedHashMap keeps the entries in parcel order and is presized to the stored count.
            // A count of zero gives an empty map.
            val transactionReceiptUrls: MutableMap<String?, String?> = LinkedHashMap(size)
            for (i in 0 until size) {
                // The key is read before the value, which matches the write order.
                transactionReceiptUrls[parcel.readString()] = parcel.readString()
            }
            // The cast is unchecked. Entries are taken as the non-null String pairs that
            // writeToParcel wrote.
            return TransactionMetaData(
                transactionCode = transactionCode,
                transactionId = transactionId,
                transactionReceiptUrls = transactionReceiptUrls as Map<String, String>,
            )
        }

        override fun newArray(size: Int): Array<TransactionMetaData?> {
            return arrayOfNulls(size)
        }
    }
}
