/*
 * Binds the block holding the toast notification and the print and done buttons. It is built on
 * its own by inflate or, inside the success layout, through bind on the included view.
 */
package com.fenvevo.txresult.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenvevo.designlib.circuitui.components.ToastNotification;
import com.fenvevo.txresult.R;

/**
 * View binding of layout txresult_notification_and_buttons, written as the view binding generator would.
 */
public final class TxresultNotificationAndButtonsBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ToastNotification toastNotification;

    @NonNull
    public final Button btnPrint;

    @NonNull
    public final Button btnDone;

    private TxresultNotificationAndButtonsBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        // Lookups run in field order, so if several views are missing, the toast's id is the one
        // reported.
        this.toastNotification = require(rootView, R.id.toast_notification);
        this.btnPrint = require(rootView, R.id.btn_print);
        this.btnDone = require(rootView, R.id.btn_done);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TxresultNotificationAndButtonsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TxresultNotificationAndButtonsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters here. The addView below does the attaching
        // and needs a non-null parent.
        View root = inflater.inflate(R.layout.txresult_notification_and_buttons, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TxresultNotificationAndButtonsBinding bind(@NonNull View rootView) {
        // The included root must be a LinearLayout, or the cast throws ClassCastException.
        return new TxresultNotificationAndButtonsBinding((LinearLayout) rootView);
    }

    private static <T extends View> T require(View rootView, int id) {
        T view = rootView.findViewById(id);
        // A missing id throws NullPointerException naming the resource, at bind time.
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
