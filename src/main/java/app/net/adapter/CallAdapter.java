/*
 * Adapts a Call2 into some other return value. The nested factory chooses an adapter from a
 * method's return type and annotations.
 */
package app.net.adapter;

import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public interface CallAdapter {

    Type responseType();

    Object adapt(Call2 call);

    /**
     * In both factories shown, get returns null when the factory does not handle the given return
     * type.
     */
    abstract class Factory {

        public abstract CallAdapter get(
                Type returnType,
                Annotation[] annotations,
                Retrofit retrofit
        );

        protected static Type getParameterUpperBound(int index, ParameterizedType type) {
            return Utils.getParameterUpperBound(index, type);
        }

        protected static Class getRawType(Type type) {
            return Utils.getRawType(type);
        }
    }
}
