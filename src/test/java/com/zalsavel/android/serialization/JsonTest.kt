/*
 * Checks the JSON serializer and deserializer on real DTOs: round trips, primitive arrays, generic
 * containers read through a TypeWrapper, a free JsonElement tree, and the errors raised for bad
 * input. Every test shares one deserializer from JsonDeserializer.create, and serialization goes
 * through JsonSerializer.
 */
package com.zalsavel.android.serialization

import com.torlatro.android.entities.TssVersion
import com.zalsavel.android.auth.dto.CashRegisterTssDto
import com.zalsavel.android.auth.dto.GiftCardSettingsDto
import com.zalsavel.android.auth.dto.KeyInSettingsDto
import com.zalsavel.android.serialization.annotations.JsonDeserialize
import com.zalsavel.android.serialization.annotations.JsonSerialize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonTest {

    private val deserializer = JsonDeserializer.create()

    @Test
    fun `maps a DTO to JSON and back`() {
        val keyIn = KeyInSettingsDto(true, null, false, "PENDING")
        val tss = CashRegisterTssDto(TssVersion.V2)

        val keyInJson = JsonSerializer.serializeToString(keyIn)
        val tssJson = JsonSerializer.serializeToString(tss)

        // A null field is written out as null, not left out.
        assertTrue(keyInJson.contains("\"checkoutEnabled\":null"))
        assertEquals("""{"version":"V2"}""", tssJson)
        assertEquals(keyIn, deserializer.deserialize(keyInJson, KeyInSettingsDto::class))
        assertEquals(tss, deserializer.deserialize(tssJson, CashRegisterTssDto::class))
    }

    /**
     * The JSON key is named once for writing and once for reading.
     */
    class Amounts(@JsonSerialize("cents") @JsonDeserialize("cents") val cents: IntArray)

    @Test
    fun `maps primitive arrays and a primitive root value`() {
        val json = JsonSerializer.serializeToString(Amounts(intArrayOf(150, 20)))

        assertEquals("""{"cents":[150,20]}""", json)
        assertEquals(listOf(150, 20), deserializer.deserialize(json, Amounts::class).cents.toList())
        /**
         * A bare number at the root deserializes straight to Int.
         */
        assertEquals(42, deserializer.deserialize("42", Int::class))
    }

    @Test
    fun `fills generic containers and skips unknown keys`() {
        val json = """
            {"eu": [{"enabled": true, "extra": {"a": [1, {"b": null}]}, "checkoutEnabled": false}],
             "us": []}
        """

        // The anonymous TypeWrapper subclass keeps the full generic type at runtime, which a class
        // literal cannot. Unknown keys such as extra, with its nested arrays and nulls, are
        // skipped whole.
        val settings = deserializer.deserialize(json, object : JsonDeserializer.TypeWrapper<Map<String, List<GiftCardSettingsDto>>>() {})

        assertEquals(mapOf("eu" to listOf(GiftCardSettingsDto(true, false)), "us" to emptyList()), settings)
    }

    @Test
    fun `parses any JSON into a tree that prints it back`() {
        val json = """{"a":[1,2.50,12345678901,"q\"\u00e9\n"],"b":{"c":true,"d":null}}"""

        val tree = deserializer.deserialize(json, JsonElement::class)

        assertEquals(json.replace("\\u00e9", "é").replace("\\n", "\n"), tree.toString())
    }

    @Test
    fun `refuses malformed JSON and classes it can't build`() {
        // A bad literal, a missing closing brace and trailing text each fail.
        listOf("""{"enabled": tru}""", """{"enabled": true""", """{"enabled": true} x""").forEach { bad ->
            assertThrows { deserializer.deserialize(bad, JsonElement::class) }
        }
        // Pair can't be built from a JSON object, and an array where a boolean belongs is refused.
        assertThrows { deserializer.deserialize("""{"a": 1}""", Pair::class) }
        assertThrows { deserializer.deserialize("""{"enabled": [true]}""", GiftCardSettingsDto::class) }
    }

    /**
     * Passes only on JsonDeserializationException. Any other exception escapes and fails the test,
     * and no exception at all raises AssertionError.
     */
    private fun assertThrows(block: () -> Unit) {
        try {
            block()
        } catch (e: JsonDeserializationException) {
            return
        }
        throw AssertionError("JsonDeserializationException expected")
    }
}
