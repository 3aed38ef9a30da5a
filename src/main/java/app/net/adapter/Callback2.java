/*
 * Receives the outcome of Call2.enqueue: either a response or a failure throwable.
 */
package app.net.adapter;

import retrofit2.Response;

public interface Callback2 {

    void onResponse(Call2 call, Response response);
    void onFailure(Call2 call, Throwable throwable);
}
