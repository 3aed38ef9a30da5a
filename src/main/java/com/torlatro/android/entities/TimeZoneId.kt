/*
 * Wraps a time zone id. Its serializer writes it as a bare string rather than as an object with an
 * id field.
 */
package com.torlatro.android.entities

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A time zone id such as "Europe/Stockholm", sent as a plain string.
 */
@Serializable(with = TimeZoneId.Serializer::class)
data class TimeZoneId(val id: String) {
    internal object Serializer : KSerializer<TimeZoneId> {
        override val descriptor = PrimitiveSerialDescriptor("TimeZoneId", PrimitiveKind.STRING)
        override fun serialize(encoder: Encoder, value: TimeZoneId) = encoder.encodeString(value.id)
        /**
         * Any decoded string is accepted; the id isn't checked against known zones.
         */
        override fun deserialize(decoder: Decoder) = TimeZoneId(decoder.decodeString())
    }
}
