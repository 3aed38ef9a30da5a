/*
 * Binds the connection-failure layout, a LinearLayout root holding a header bar, an icon, a title,
 * a description and two buttons. bind checks that every child exists under the given root and
 * throws at once if one is missing, so code holding a binding can use its fields without null
 * checks. The inflate forms inflate the layout detached and attach it only when asked.
 */
package com.fenvevo.merchant.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenvevo.designlib.circuitui.components.SumUpHeaderBar;
import com.fenvevo.merchant.reader.R;

/**
 * View binding of layout sumup_fragment_bt_connection_failure, written as the view binding generator would.
 */
public final class SumupFragmentBtConnectionFailureBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final SumUpHeaderBar headerBar;

    @NonNull
    public final ImageView ivIcon;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvDescription;

    @NonNull
    public final Button btnNewSetup;

    @NonNull
    public final Button btnOpenSupport;

    /**
     * Lookups run in field order, and the first missing id stops construction with a
     * NullPointerException.
     */
    private SumupFragmentBtConnectionFailureBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.headerBar = require(rootView, R.id.header_bar);
        this.ivIcon = require(rootView, R.id.iv_icon);
        this.tvTitle = require(rootView, R.id.tv_title);
        this.tvDescription = require(rootView, R.id.tv_description);
        this.btnNewSetup = require(rootView, R.id.btn_new_setup);
        this.btnOpenSupport = require(rootView, R.id.btn_open_support);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SumupFragmentBtConnectionFailureBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SumupFragmentBtConnectionFailureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false gives the root the parent's layout params without attaching
        // it, so the layout's own root is what comes back.
        View root = inflater.inflate(R.layout.sumup_fragment_bt_connection_failure, parent, false);
        if (attachToParent) {
            // attachToParent true requires a non-null parent.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SumupFragmentBtConnectionFailureBinding bind(@NonNull View rootView) {
        // A root that is not a LinearLayout fails the cast before any child is looked up.
        return new SumupFragmentBtConnectionFailureBinding((LinearLayout) rootView);
    }

    /**
     * Generic so each field gets its own view type. A view with the right id but the wrong type
     * fails with a ClassCastException at the field assignment.
     */
    private static <T extends View> T require(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            // The message names the missing view by the resource name that getResourceName
            // resolves from the id.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
