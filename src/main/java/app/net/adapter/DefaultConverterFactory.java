/*
 * Supplies built-in converters for raw okhttp request and response bodies, Void and Kotlin Unit,
 * and returns null for any other type. The converters are stateless singletons. The only state
 * belongs to the factory itself: a flag recording whether the Kotlin classes can be loaded.
 */
package app.net.adapter;

import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.http.Streaming;

import kotlin.Unit;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

final class DefaultConverterFactory extends Converter.Factory {

    /**
     * Cleared the first time a reference to Unit.class fails; after that the Unit check is skipped
     * for good.
     */
    private boolean kotlinAvailable = true;

    @Override
    public Converter requestBodyConverter(Type type,
                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {

        // isAssignableFrom accepts RequestBody and any subclass, such as a multipart body, and the
        // value passes through unchanged.
        if (RequestBody.class.isAssignableFrom(Utils.getRawType(type))) {
            return RequestBodyConverter.instance;
        }
        return null;
    }

    @Override
    public Converter responseBodyConverter(
            Type type,
            Annotation[] annotations,
            Retrofit retrofit
    ) {

        // This is an exact match only, so a subclass of ResponseBody falls through and gets null.
        if (type == ResponseBody.class) {
            // With Streaming, the body is returned still open and the caller must close it.
            // Otherwise it is buffered and then closed right away.
            return Utils.isAnnotationPresent(annotations, Streaming.class)
                    ? StreamingResponseBodyConverter.instance
                    : BufferingResponseBodyConverter.instance;
        }

        // A Void body is closed and discarded, and the result is null.
        if (type == Void.class) {
            return VoidResponseConverter.instance;
        }

        if (this.kotlinAvailable) {
            try {
                // Resolving Unit.class throws NoClassDefFoundError when Kotlin is absent. The
                // catch records that fact instead of failing the lookup.
                if (type == Unit.class) {
                    return UnitResponseConverter.instance;
                }
            } catch (NoClassDefFoundError ignored) {
                this.kotlinAvailable = false;
            }
        }
        return null;
    }

    static final class StreamingResponseBodyConverter implements Converter {

        static final StreamingResponseBodyConverter instance =
                new StreamingResponseBodyConverter();

        @Override
        public Object convert(Object value) {
            return convert((ResponseBody) value);
        }

        public ResponseBody convert(ResponseBody value) {
            return value;

        }
    }

    static final class BufferingResponseBodyConverter implements Converter {

        static final BufferingResponseBodyConverter instance =
                new BufferingResponseBodyConverter();

        @Override
        public Object convert(Object value) {
            return readAndClose((ResponseBody) value);
        }

        public ResponseBody readAndClose(ResponseBody value) {

            // The finally block closes the original body whether or not buffering throws.
            try {
                return Utils.buffer(value);
            } finally {
                value.close();
            }
        }
    }

    static final class VoidResponseConverter implements Converter {

        static final VoidResponseConverter instance =
                new VoidResponseConverter();

        @Override
        public Object convert(Object value) {
            return consume((ResponseBody) value);
        }

        public Void consume(ResponseBody value) {

            value.close();
            return null;
        }
    }

    static final class UnitResponseConverter implements Converter {

        static final UnitResponseConverter instance =
                new UnitResponseConverter();

        @Override
        public Object convert(Object value) {
            return consume((ResponseBody) value);
        }

        public Unit consume(ResponseBody value) {

            // Closes the body and returns the Unit singleton, the Kotlin counterpart of the null
            // that Void yields.
            value.close();
            return Unit.INSTANCE;
        }
    }

    static final class RequestBodyConverter implements Converter {

        static final RequestBodyConverter instance =
                new RequestBodyConverter();

        @Override
        public Object convert(Object value) {
            return identity((RequestBody) value);
        }

        public RequestBody identity(RequestBody value) {
            return value;
        }
    }

    static final class ToStringConverter implements Converter {

        /**
         * Turns any value into text with toString; a null value throws NullPointerException.
         */
        static final ToStringConverter instance = new ToStringConverter();

        @Override
        public String convert(Object value) {
            return value.toString();
        }
    }
}
