/*
 * Ties each answer status to its HTTP code. fromCode scans values() in order, so an unlisted code
 * such as 404 gives null, and callers must handle that.
 */
package api;

/** The HTTP status codes that the online payment server answers with. */
public enum StatusCode {
    OK(200),
    VALIDATION_ERROR(400),
    AUTHENTICATION_FAILED(401),
    REQUEST_FAILED(402),
    ACCESS_DENIED(403),
    NOT_ACCEPTABLE(406),
    UNSUPPORTED_MEDIA_TYPE(415),
    INTERNAL_ERROR(500);

    public final int code;

    StatusCode(int code) {
        this.code = code;
    }

    /** The status of that code, or null for a code that is not listed. */
    public static StatusCode fromCode(int code) {
        for (StatusCode status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
