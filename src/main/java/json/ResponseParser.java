/*
 * Parses response text into a Response that wraps its top-level JSON object.
 */
package json;

import com.google.gson.JsonParser;

/** Reads a response body; text that is no JSON object throws. */
public class ResponseParser {

    public Response parse(String text) {
        return new Response(JsonParser.parseString(text).getAsJsonObject());
    }
}
