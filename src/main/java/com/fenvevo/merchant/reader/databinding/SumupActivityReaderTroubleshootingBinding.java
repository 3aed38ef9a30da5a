/*
 * Binds a layout whose root is a FrameLayout and that exposes no child views, so the binding holds
 * only its root. inflate without a parent gives a detached root. The three-argument form inflates
 * against parent and adds the root to it only when attachToParent is true.
 */
package com.fenvevo.merchant.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenvevo.merchant.reader.R;

/**
 * View binding of layout sumup_activity_reader_troubleshooting, written as the view binding generator would.
 */
public final class SumupActivityReaderTroubleshootingBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;


    private SumupActivityReaderTroubleshootingBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SumupActivityReaderTroubleshootingBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a parent and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SumupActivityReaderTroubleshootingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps inflate from attaching, so any attaching happens once below and the
        // inflated root, not the parent, comes back.
        View root = inflater.inflate(R.layout.sumup_activity_reader_troubleshooting, parent, false);
        if (attachToParent) {
            // attachToParent true requires a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SumupActivityReaderTroubleshootingBinding bind(@NonNull View rootView) {
        // The cast throws ClassCastException if the view passed is not a FrameLayout.
        return new SumupActivityReaderTroubleshootingBinding((FrameLayout) rootView);
    }

    private static <T extends View> T require(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
