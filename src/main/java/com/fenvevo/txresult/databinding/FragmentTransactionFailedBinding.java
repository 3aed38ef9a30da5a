/*
 * Binds the failed-transaction layout. inflate or bind wraps the root view and looks up the
 * dismiss button once, so callers reach it through a field instead of calling findViewById again.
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
import com.fenvevo.txresult.R;

/**
 * View binding of layout fragment_transaction_failed, written as the view binding generator would.
 */
public final class FragmentTransactionFailedBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnDismiss;

    private FragmentTransactionFailedBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.btnDismiss = require(rootView, R.id.btn_dismiss);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTransactionFailedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTransactionFailedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters and attach stays false. When attaching is
        // asked for, addView does it, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_transaction_failed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTransactionFailedBinding bind(@NonNull View rootView) {
        // The layout's root must be a LinearLayout, or this cast throws ClassCastException.
        return new FragmentTransactionFailedBinding((LinearLayout) rootView);
    }

    private static <T extends View> T require(View rootView, int id) {
        T view = rootView.findViewById(id);
        // A missing id fails at bind time with the resource name in the message, rather than later
        // as a null field.
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
