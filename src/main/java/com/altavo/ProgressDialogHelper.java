/*
 * Wraps one ProgressDialog built from the given context, cancel flag and message; show and dismiss
 * pass straight through, so each show pairs with a dismiss on the same instance.
 */
package com.altavo;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog with a message while a request runs.
 */
public class ProgressDialogHelper {
    private final ProgressDialog dialog;

    public ProgressDialogHelper(Context context, boolean cancelable, String message) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setMessage(message);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
