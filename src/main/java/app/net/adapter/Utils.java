/*
 * Static helpers that inspect reflected types and annotations and detach a response body from its
 * connection; the private constructor keeps the class from being instantiated.
 */
package app.net.adapter;

import com.squareup.moshi.Types;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * Type and body helpers for the call adapters and converters of this package.
 */
final class Utils {

    private Utils() {
    }

    static Class getRawType(Type type) {
        return Types.getRawType(type);
    }

    /**
     * The type argument at index; for a wildcard such as {@code ? extends Foo}, its upper bound Foo.
     */
    static Type getParameterUpperBound(int index, ParameterizedType type) {
        // An index outside the type's arguments throws ArrayIndexOutOfBoundsException; for
        // Map<String, ? extends Foo>, index 1 gives Foo.
        Type paramType = type.getActualTypeArguments()[index];
        if (paramType instanceof WildcardType) {
            // A wildcard always has one upper bound, which is Object when none is written, so
            // index 0 exists and ? super Foo yields Object.
            return ((WildcardType) paramType).getUpperBounds()[0];
        }
        return paramType;
    }

    static boolean isAnnotationPresent(Annotation[] annotations, Class<? extends Annotation> annotationType) {
        for (Annotation annotation : annotations) {
            // The first match ends the scan, and an empty array gives false.
            if (annotationType.isInstance(annotation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole body into memory; the returned body no longer needs the connection.
     */
    static ResponseBody buffer(ResponseBody body) {
        try {
            Buffer buffer = new Buffer();
            // readAll drains the source to its end, so the connection is no longer needed once it
            // returns; an I/O failure is rethrown unchecked because this method declares no
            // checked exception.
            body.source().readAll(buffer);
            // The new body keeps the original's content type and declared length, which is -1 when
            // the length is unknown.
            return ResponseBody.create(buffer, body.contentType(), body.contentLength());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
