/*
 * Makes Call2 callbacks run on a chosen Executor. get accepts only parameterized Call2 return
 * types. The adapter it returns wraps each call in ExecutorCall, unless the method carries
 * SkipCallbackExecutor, in which case the call is returned as is. ExecutorCall forwards every
 * operation to its delegate, and on enqueue it reposts each outcome to the executor.
 */
package app.net.adapter;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.SkipCallbackExecutor;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;
import java.util.concurrent.Executor;

import okhttp3.Request;

final class ExecutorCallAdapterFactory extends CallAdapter.Factory {

    /**
     * May be null; adapt then returns the call unwrapped.
     */
    private final Executor callbackExecutor;

    ExecutorCallAdapterFactory(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public CallAdapter get(
            Type returnType,
            Annotation[] annotations,
            Retrofit retrofit
    ) {

        if (CallAdapter.Factory.getRawType(returnType) != Call2.class) {
            return null;
        }

        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalArgumentException(
                    "Call return type must be parameterized"
                            + " as Call<Foo> or Call<? extends Foo>"
            );
        }

        // Takes the upper bound of the first type argument, so Call2<? extends Foo> reports Foo as
        // its response type.
        final Type responseType = Utils.getParameterUpperBound(
                0, (ParameterizedType) returnType
        );

        // With SkipCallbackExecutor, callbacks stay on whatever thread the delegate uses.
        final Executor executor = Utils.isAnnotationPresent(
                annotations, SkipCallbackExecutor.class
        ) ? null : callbackExecutor;

        return new CallAdapter() {

            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public Call2 adapt(Call2 call) {
                return executor == null
                        ? call
                        : new ExecutorCall(executor, call);
            }
        };
    }

    static final class ExecutorCall implements Call2 {

        final Executor callbackExecutor;
        final Call2 delegate;

        ExecutorCall(Executor callbackExecutor, Call2 delegate) {
            this.callbackExecutor = callbackExecutor;
            this.delegate = delegate;
        }

        @Override
        public Call2 clone() {
            // Wraps delegate.clone() with the same executor, so the copy delivers its callbacks
            // the same way.
            return new ExecutorCall(callbackExecutor, delegate.clone());
        }

        @Override
        public void enqueue(final Callback2 callback) {
            // Fails fast with NullPointerException before anything is enqueued on the delegate.
            Objects.requireNonNull(callback, "callback == null");

            delegate.enqueue(new Callback2() {

                private void notifyFailure(Callback2 callback, Throwable t) {
                    // Callbacks receive this wrapper rather than the delegate, so a cancel or
                    // clone on the received call stays wrapped.
                    callback.onFailure(ExecutorCall.this, t);
                }

                private void notifyResponse(Callback2 callback, Response response) {
                    // Checked when the executor runs the task. A cancel issued after the response
                    // arrives but before it is delivered still turns the response into a failure.
                    if (delegate.isCanceled()) {
                        // A response that arrives after cancellation is reported as a failure.
                        callback.onFailure(ExecutorCall.this, new IOException("Canceled"));
                    } else {
                        callback.onResponse(ExecutorCall.this, response);
                    }
                }

                @Override
                public void onFailure(Call2 call, Throwable t) {
                    callbackExecutor.execute(() -> notifyFailure(callback, t));
                }

                @Override
                public void onResponse(Call2 call, Response response) {
                    callbackExecutor.execute(() -> notifyResponse(callback, response));
                }
            });
        }

        @Override
        public void cancel() {
            delegate.cancel();
        }

        @Override
        public Request request() {
            return delegate.request();
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }
}
