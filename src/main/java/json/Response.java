/*
 * Wraps a parsed JSON object so callers can pull typed members by name; get gives null when a
 * member is missing, and require throws IllegalArgumentException instead.
 */
package json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A response message of the online service: the JSON object of its body, read member by member
 * into the message types.
 */
public class Response {

    private final JsonObject body;

    public Response(JsonObject body) {
        this.body = body;
    }

    /** The member of that name as the given type, or null if the body has none. */
    public <T> T get(String name, Class<T> type) {
        JsonElement member = body.get(name);
        // An absent member and an explicit JSON null both give null; conversion goes through
        // RequestWriter.GSON, so its naming policy and adapters apply here too.
        return member == null || member.isJsonNull() ? null : RequestWriter.GSON.fromJson(member, type);
    }

    /** The member of that name, which the message must have; without it the response is invalid. */
    public <T> T require(String name, Class<T> type) {
        T value = get(name, type);
        if (value == null) {
            throw new IllegalArgumentException("response has no " + name);
        }
        return value;
    }
}
