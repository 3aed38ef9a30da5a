/*
 * Turns Call2 into CompletableFuture return values. get reads the declared return type and picks
 * one of two adapters. Each adapter's adapt wraps the call in a future that keeps a reference to
 * the call, enqueues the call with a callback, and returns the future at once. The callback
 * completes the future later, on whatever thread the call invokes it from. Cancelling the future
 * with interruption also cancels the underlying call.
 */
package app.net.adapter;

import retrofit2.Response;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.CompletableFuture;

import retrofit2.HttpException;

final class CompletableFutureCallAdapterFactory extends CallAdapter.Factory {
    /**
     * Shared instance; the factory has no fields, so one object serves every lookup.
     */
    static final CallAdapter.Factory instance = new CompletableFutureCallAdapterFactory();

    @Override
    public CallAdapter get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Any raw type other than CompletableFuture yields null, meaning this factory does not
        // handle the method.
        if (CallAdapter.Factory.getRawType(returnType) != CompletableFuture.class) {
            return null;
        } else if (!(returnType instanceof ParameterizedType)) {
            // A raw CompletableFuture has no type argument to resolve, so it is rejected here.
            throw new IllegalStateException("CompletableFuture return type must be parameterized as CompletableFuture<Foo> or CompletableFuture<? extends Foo>");
        } else {
            // Takes the upper bound of the first argument, so CompletableFuture<? extends Foo>
            // resolves to Foo just as CompletableFuture<Foo> does.
            Type innerType = CallAdapter.Factory.getParameterUpperBound(0, (ParameterizedType)returnType);
            // CompletableFuture<Foo> completes with the body of type Foo.
            // CompletableFuture<Response<Foo>> completes with the whole response, and
            // responseType is then Foo.
            if (CallAdapter.Factory.getRawType(innerType) != Response.class) {
                return new BodyCallAdapter(innerType);
            } else if (!(innerType instanceof ParameterizedType)) {
                // A raw Response, with no body type, is rejected for the same reason.
                throw new IllegalStateException("Response must be parameterized as Response<Foo> or Response<? extends Foo>");
            } else {
                Type responseType = CallAdapter.Factory.getParameterUpperBound(0, (ParameterizedType)innerType);
                return new ResponseCallAdapter(responseType);
            }
        }
    }

    private static final class CompletableFutureWithCall<T> extends CompletableFuture<T> {
        private final Call2 call;

        CompletableFutureWithCall(Call2 call) {
            this.call = call;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Only cancel(true) reaches the network call. cancel(false) marks the future cancelled
            // while the request keeps running, and the request's later completion has no effect on
            // the already-done future.
            if (mayInterruptIfRunning) {
                this.call.cancel();
            }

            return super.cancel(mayInterruptIfRunning);
        }
    }

    private static final class BodyCallAdapter implements CallAdapter {
        private final Type type;

        BodyCallAdapter(Type type) {
            this.type = type;
        }

        @Override
        public Type responseType() {
            return this.type;
        }

        @Override
        public CompletableFuture adapt(Call2 call) {
            CompletableFutureWithCall<?> future = new CompletableFutureWithCall(call);
            // The call is enqueued before the future is returned, so the caller receives a future
            // already wired to its callback and needs no extra step to start the request.
            call.enqueue(new BodyCallback(future));
            return future;
        }

        private class BodyCallback implements Callback2 {
            private final CompletableFuture future;

            public BodyCallback(CompletableFuture future) {
                this.future = future;
            }

            @Override
            public void onResponse(Call2 call, Response response) {
                // A status outside the successful range, such as 404, completes the future
                // exceptionally with an HttpException that carries the response. Callers therefore
                // get a body only from successful responses.
                if (response.isSuccessful()) {
                    this.future.complete(response.body());
                } else {
                    this.future.completeExceptionally(new HttpException(response));
                }

            }

            @Override
            public void onFailure(Call2 call, Throwable throwable) {
                this.future.completeExceptionally(throwable);
            }
        }
    }

    private static final class ResponseCallAdapter implements CallAdapter {
        private final Type type;

        ResponseCallAdapter(Type type) {
            this.type = type;
        }

        @Override
        public Type responseType() {
            return this.type;
        }

        @Override
        public CompletableFuture adapt(Call2 call) {
            CompletableFutureWithCall<Response> future = new CompletableFutureWithCall(call);
            call.enqueue(new ResponseCallback(future));
            return future;
        }

        private class ResponseCallback implements Callback2 {
            private final CompletableFuture future;

            public ResponseCallback(CompletableFuture future) {
                this.future = future;
            }

            @Override
            public void onResponse(Call2 call, Response response) {
                // Every response, including error statuses such as 500, completes the future
                // normally here, so callers must check the status themselves.
                this.future.complete(response);
            }

            @Override
            public void onFailure(Call2 call, Throwable throwable) {
                this.future.completeExceptionally(throwable);
            }
        }
    }
}
