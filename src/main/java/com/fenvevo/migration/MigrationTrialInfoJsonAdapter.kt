/*
 * Converts MigrationTrialInfo to and from a two-field JSON object, delegating number handling to
 * Moshi's Long and Int adapters obtained once in the constructor. fromJson accepts the fields in
 * any order and skips unknown names. It throws if either field is JSON null or absent. toJson
 * always writes both fields, timestamp first, and rejects a null value.
 */
package com.fenvevo.migration

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

// Moshi codegen-style adapter for MigrationTrialInfo
class MigrationTrialInfoJsonAdapter(moshi: Moshi) : JsonAdapter<MigrationTrialInfo>() {
    /**
     * selectName returns a field's index in this list, so 0 and 1 in fromJson depend on this
     * order; reordering the names would swap the fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "requiredDaysBeforeNextTrial")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "timestamp")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "requiredDaysBeforeNextTrial")

    override fun fromJson(reader: JsonReader): MigrationTrialInfo {
        reader.beginObject()
        // Nulls mean "not seen yet"; if a name repeats in the input, the later value overwrites
        // the earlier one.
        var timestamp: Long? = null
        var requiredDaysBeforeNextTrial: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null fails here instead of being treated as a missing
                    // field.
                    timestamp =
                        longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                }
                1 -> {
                    requiredDaysBeforeNextTrial =
                        intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "requiredDaysBeforeNextTrial",
                            "requiredDaysBeforeNextTrial",
                            reader
                        )
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be consumed too, so that the next loop pass starts at a name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A field never seen fails here. For example, {"timestamp":5} throws missingProperty for
        // requiredDaysBeforeNextTrial.
        return MigrationTrialInfo(
            timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
            requiredDaysBeforeNextTrial = requiredDaysBeforeNextTrial
                ?: throw Util.missingProperty(
                    "requiredDaysBeforeNextTrial",
                    "requiredDaysBeforeNextTrial",
                    reader
                )
        )
    }

    override fun toJson(writer: JsonWriter, value: MigrationTrialInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("timestamp")
        longAdapter.toJson(writer, value.timestamp)
        writer.name("requiredDaysBeforeNextTrial")
        intAdapter.toJson(writer, value.requiredDaysBeforeNextTrial)
        writer.endObject()
    }

    override fun toString(): String {
        val sb = StringBuilder(40).append("GeneratedJsonAdapter(").append("MigrationTrialInfo").append(')')
        return sb.toString()
    }
}
