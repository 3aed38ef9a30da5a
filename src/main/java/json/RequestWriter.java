/*
 * Builds the single Gson instance that writes request bodies and, through Response.get, also reads
 * response members, so field naming and TerminalInfo handling are the same in both directions.
 * TerminalInfo values go through a custom adapter that uses DATE_PATTERN both to format and to
 * parse.
 */
package json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import app.xml.TerminalInfo;

/**
 * Writes a message body as JSON. The members are named as the fields with a capital first letter
 * ("TerminalId"), and dates as ISO 8601 text with milliseconds and offset.
 */
public class RequestWriter {

    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .registerTypeAdapter(TerminalInfo.class, new TypeAdapter<TerminalInfo>() {
                @Override
                public void write(JsonWriter out, TerminalInfo date) throws IOException {
                    out.value(date == null ? null : date.format(DATE_PATTERN));
                }

                @Override
                public TerminalInfo read(JsonReader in) throws IOException {
                    // A JSON null is consumed so the reader moves past it, and it gives a null
                    // TerminalInfo instead of a parse attempt.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return new TerminalInfo(DATE_PATTERN, in.nextString());
                }
            })
            .create();

    public String write(Object body) {
        return GSON.toJson(body);
    }
}
