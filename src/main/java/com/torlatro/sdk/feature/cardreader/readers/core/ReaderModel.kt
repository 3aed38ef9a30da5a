/*
 * Lists the supported reader models, each with an integer code used by serialize and parceling,
 * and maps models to and from identifier strings. hasIdentifier accepts every string identifier
 * can produce for a model, while identifierInDirectPair always gives DatecsV1 its contactless
 * form. Codes do not follow declaration order, so lookups go by code, never by ordinal.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.os.Parcel
import android.os.Parcelable

enum class ReaderModel(private val model: Int) : Parcelable {
    DatecsV1(1),
    DatecsV2(2),
    DatecsV3(6),
    DatecsTouchV1(5);

    /**
     * Runs as each constant is built, so giving a new constant code 3 or 4 makes the enum fail to
     * load.
     */
    init {
        if (model == 3 || model == 4) {
            throw AssertionError("these values were used for Miura, should NOT use anymore")
        }
    }

    override fun describeContents(): Int = 0

    /**
     * DatecsV1 matches both its contactless and its no-contactless identifier; every other model
     * matches exactly one string.
     */
    fun hasIdentifier(identifier: String): Boolean {
        return when (this) {
            DatecsV3 -> "com.zalsavel.reader.datecs.3" == identifier
            DatecsV2 -> "com.zalsavel.reader.datecs.2" == identifier
            DatecsV1 -> "com.zalsavel.reader.datecs.1" == identifier || "com.zalsavel.reader.datecs.1.no_ctls" == identifier
            DatecsTouchV1 -> "com.zalsavel.reader.datecs.touch.1" == identifier
        }
    }

    /**
     * Only DatecsV1 depends on capabilities: without contactless it gets the .no_ctls suffix.
     */
    fun identifier(capabilities: ReaderCapabilities): String {
        return when (this) {
            DatecsV3 -> "com.zalsavel.reader.datecs.3"
            DatecsV2 -> "com.zalsavel.reader.datecs.2"
            DatecsV1 -> if (capabilities.hasContactless) "com.zalsavel.reader.datecs.1"
                        else                          "com.zalsavel.reader.datecs.1.no_ctls"
            DatecsTouchV1 -> "com.zalsavel.reader.datecs.touch.1"
        }
    }

    /**
     * Ignores capabilities, so DatecsV1 always maps to the plain identifier here.
     */
    fun identifierInDirectPair(): String {
        return when (this) {
            DatecsV3 -> "com.zalsavel.reader.datecs.3"
            DatecsV2 -> "com.zalsavel.reader.datecs.2"
            DatecsV1 -> "com.zalsavel.reader.datecs.1"
            DatecsTouchV1 -> "com.zalsavel.reader.datecs.touch.1"
        }
    }

    fun serialize(): Int {
        return model
    }

    override fun toString(): String {
        return when (this) {
            DatecsV3 -> "DatecsV3"
            DatecsV2 -> "DatecsV2"
            DatecsV1 -> "DatecsV1"
            DatecsTouchV1 -> "DatecsTouchV1"
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(model)
    }

    companion object CREATOR : Parcelable.Creator<ReaderModel> {
        /**
         * An unmatched code throws IllegalStateException through error instead of returning null.
         */
        override fun createFromParcel(parcel: Parcel): ReaderModel = deserialize(parcel.readInt()) ?: error("Should never happen")
        override fun newArray(size: Int): Array<ReaderModel?> = arrayOfNulls(size)

        /**
         * Returns null for any code with no model, such as 3 or 4; 6 gives DatecsV3.
         */
        @JvmStatic
        fun deserialize(model: Int): ReaderModel? {
            return values().find { it.model == model }
        }
    }
}
