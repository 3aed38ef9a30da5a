/*
 * Converts values to and from HTTP bodies. A factory hands out converters per type, and a null
 * result means the factory does not handle that type.
 */
package app.net.adapter;

import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public interface Converter {

    abstract class Factory {

        public abstract Converter responseBodyConverter(
                Type type,
                Annotation[] annotations,
                Retrofit retrofit
        );

        /**
         * The request-body and string hooks default to null, so a subclass overrides only the
         * directions it supports.
         */
        public Converter requestBodyConverter(
                Type type,
                Annotation[] parameterAnnotations,
                Annotation[] methodAnnotations,
                Retrofit retrofit
        ) {
          return null;
        }

        public Converter stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return null;
        }

        protected static Type getParameterUpperBound(int index, ParameterizedType type) {
            return Utils.getParameterUpperBound(index, type);
        }

        protected static Class getRawType(Type type) {
            return Utils.getRawType(type);
        }
    }

    /**
     * Takes and returns Object, so each implementation casts its input; it may throw IOException
     * while reading.
     */
    Object convert(Object value) throws IOException;
}
