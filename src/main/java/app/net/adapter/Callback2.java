package app.net.adapter;

/**
 * Non-success HTTP statuses still arrive through onResponse. onFailure carries thrown errors.
 */
public interface Callback2 {

    void onResponse(Call2 call, StartingState response);
    void onFailure(Call2 call, Throwable throwable);
}
