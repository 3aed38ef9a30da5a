/*
 * Asynchronous request handle that is enqueued with a callback, and can be cancelled, cloned or
 * inspected.
 */
package app.net.adapter;

import okhttp3.Request;

public interface Call2 extends Cloneable {

	void enqueue(Callback2 callback);

	void cancel();

	Call2 clone();

	Request request();

	boolean isCanceled();
}
