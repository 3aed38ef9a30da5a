/*
 * A recursive-descent parser: a private Reader walks the string with one cursor, skipping
 * whitespace before each token. It emits begin and end callbacks for containers and valueParsed
 * for scalars, so callers such as a tree builder see the document in order while this class keeps
 * no structure. Errors carry the cursor position where parsing stopped.
 */
package com.zalsavel.android.serialization

import java.math.BigDecimal

/**
 * A streaming JSON parser: walks the text once and reports what it meets to [Callbacks].
 * Malformed text throws [JsonDeserializationException].
 */
class JsonParser {

    interface Callbacks {
        fun beginArray()
        fun beginObject()
        fun endArray()
        fun endObject()
        fun keyParsed(key: String)
        fun valueParsed(value: JsonElement)
    }

    /**
     * Accepts exactly one top-level value followed only by whitespace: "1 2" reads 1, skips to
     * index 2 and fails with "Unexpected trailing content at 2".
     */
    fun parse(json: String, callbacks: Callbacks) {
        val reader = Reader(json, callbacks)
        reader.value()
        reader.skipWhitespace()
        if (reader.position < json.length) reader.fail("Unexpected trailing content")
    }

    private class Reader(private val json: String, private val callbacks: Callbacks) {
        var position = 0

        /**
         * Returns Nothing, so it also fits where an expression is expected, as in the elvis of the
         * unicode escape.
         */
        fun fail(message: String): Nothing = throw JsonDeserializationException("$message at $position")

        fun skipWhitespace() {
            while (position < json.length && json[position].isWhitespace()) position++
        }

        /**
         * Looks at the next non-whitespace character without consuming it; end of input fails
         * here.
         */
        private fun peek(): Char {
            skipWhitespace()
            if (position >= json.length) fail("Unexpected end of input")
            return json[position]
        }

        private fun expect(char: Char) {
            if (peek() != char) fail("Expected '$char'")
            position++
        }

        fun value() {
            when (peek()) {
                '{' -> obj()
                '[' -> array()
                '"' -> callbacks.valueParsed(JsonPrimitive(string()))
                't' -> literal("true", JsonPrimitive(true))
                'f' -> literal("false", JsonPrimitive(false))
                'n' -> literal("null", JsonNull())
                else -> callbacks.valueParsed(number())
            }
        }

        private fun obj() {
            expect('{')
            // Callbacks arrive as beginObject, then keyParsed and the value's callbacks for each
            // member, then endObject; "{}" yields only begin and end.
            callbacks.beginObject()
            if (peek() == '}') {
                position++
            } else {
                do {
                    if (peek() != '"') fail("Expected a key")
                    callbacks.keyParsed(string())
                    expect(':')
                    value()
                } while (separator('}'))
            }
            callbacks.endObject()
        }

        private fun array() {
            expect('[')
            callbacks.beginArray()
            if (peek() == ']') {
                position++
            } else {
                do {
                    // A trailing comma fails here: in "[1,]" the value after the comma starts with
                    // ']', goes to number() and fails with "Unexpected character at 3".
                    value()
                } while (separator(']'))
            }
            callbacks.endArray()
        }

        /**
         * True after a comma, false after the closing [end].
         */
        private fun separator(end: Char): Boolean = when (peek()) {
            ',' -> { position++; true }
            end -> { position++; false }
            else -> fail("Expected ',' or '$end'")
        }

        private fun literal(text: String, value: JsonElement) {
            // Only the literal's own characters are checked, so "trueX" reads true and the X fails
            // at the next separator or trailing check.
            if (!json.startsWith(text, position)) fail("Unexpected token")
            position += text.length
            callbacks.valueParsed(value)
        }

        private fun string(): String {
            // Skips the opening quote the caller has already seen, and returns with position just
            // past the closing one.
            position++
            val builder = StringBuilder()
            while (true) {
                if (position >= json.length) fail("Unterminated string")
                when (val char = json[position++]) {
                    '"' -> return builder.toString()
                    '\\' -> {
                        if (position >= json.length) fail("Unterminated string")
                        when (val escaped = json[position++]) {
                            'n' -> builder.append('\n')
                            't' -> builder.append('\t')
                            'r' -> builder.append('\r')
                            'b' -> builder.append('\b')
                            'f' -> builder.append('\u000C')
                            'u' -> {
                                if (position + 4 > json.length) fail("Bad unicode escape")
                                builder.append(json.substring(position, position + 4).toIntOrNull(16)?.toChar() ?: fail("Bad unicode escape"))
                                position += 4
                            }
                            '"', '\\', '/' -> builder.append(escaped)
                            else -> fail("Bad escape")
                        }
                    }
                    else -> builder.append(char)
                }
            }
        }

        private fun number(): JsonPrimitive {
            val start = position
            // Collects the longest run of number characters first and validates it only by
            // converting it.
            while (position < json.length && json[position] in "+-0123456789.eE") position++
            val text = json.substring(start, position)
            if (text.isEmpty()) fail("Unexpected character")
            // The narrowest type wins: "42" is an Int, "3000000000" exceeds Int and becomes a
            // Long, "1.5e3" becomes a BigDecimal, and "1-2" fails as a bad number.
            text.toIntOrNull()?.let { return JsonPrimitive(it) }
            text.toLongOrNull()?.let { return JsonPrimitive(it) }
            return try {
                JsonPrimitive(BigDecimal(text))
            } catch (e: NumberFormatException) {
                fail("Bad number '$text'")
            }
        }
    }
}
