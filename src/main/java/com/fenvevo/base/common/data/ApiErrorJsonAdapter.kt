/*
 * Converts ApiError to and from JSON with Moshi's streaming reader and writer. Names are matched
 * through a prebuilt Options table, and string values go through adapters obtained once from the
 * Moshi instance. Fields are collected into locals before the object is built, so a missing or
 * null code fails with a Moshi JsonDataException instead of producing an ApiError.
 */
package com.fenvevo.base.common.data

import com.squareup.moshi.internal.Util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ApiErrorJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ApiError>() {
    /**
     * Order matters: selectName returns an index into this list, matched by the 0, 1 and 2
     * branches below.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "code",
            "message",
            "details",
        )

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "code",
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "message",
        )

    override fun fromJson(reader: JsonReader): ApiError {
        var code: String? = null
        var message: String? = null
        var details: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated name overwrites the earlier value, so {"code":"a","code":"b"} yields code
            // "b".
            when (reader.selectName(options)) {
                0 -> {
                    code =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "code",
                                "code",
                                reader,
                            )
                }

                1 ->
                    message = nullableStringAdapter.fromJson(reader)

                2 ->
                    details = nullableStringAdapter.fromJson(reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An explicit JSON null for code already failed above; reaching here with null means the
        // key was absent.
        return ApiError(
            code =
                code ?: throw Util.missingProperty(
                    "code",
                    "code",
                    reader,
                ),
            message = message,
            details = details,
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: ApiError?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // With a writer whose serializeNulls is off, Moshi drops a null message or details along
        // with its name.
        writer.beginObject()
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("details")
        nullableStringAdapter.toJson(writer, value_.details)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(30) {
            append("GeneratedJsonAdapter(").append("ApiError").append(')')
        }
}
