/*
 * Holds a context, a title filled from AppUtils.getGoogleApiKey2() at construction, two flags that
 * start false, and an optional Callback2 listener.
 */
package com.altavo;

import android.content.Context;

public class ListenerHost {

	public ListenerHost(Context ctxt) {
		context = ctxt;
		title = AppUtils.getGoogleApiKey2();
	} ;
	boolean enabled = false;
	boolean visible = false;

	Context context;
	String title;
	
	Callback2 listener;

	public void setListener(Callback2 listener) {
		this.listener = listener;
	};
	
	public static interface Callback2 {
	};
	
}
