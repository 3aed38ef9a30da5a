/*
 * Holds an error's message, its source and a numeric code, and prints them.
 */
package app.config;

public final class ErrorDetail {

    public ErrorDetail(String message, String source, int code) {
        this.message = message;
        this.source = source;
        this.code = code;
    }

    @Override
    public String toString() {
        // Prints code first, then message and source wrapped in single quotes, e.g. code=5
        // message='x' source='y'.
        return ErrorDetail.class.getCanonicalName() + "(" +
            "code" + "=" + code + " " +
            "message" + "=" + "'" + message + "'" + " " +
            "source" + "=" + "'" + source + "'" + ')';
    }

    private String message;
    private String source;
    private int code;
}
