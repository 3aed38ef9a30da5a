/*
 * Gives typed, non-null access to the header, title, description, reset option list and connect
 * button of one inflated layout. Both inflate overloads end in bind, which hands the root to the
 * private constructor; the constructor resolves every id once through require and stores each view
 * in a final field.
 */
package com.fenvevo.merchant.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.fenvevo.designlib.circuitui.components.SumUpHeaderBar;
import com.fenvevo.merchant.reader.R;

/**
 * View binding of layout sumup_fragment_bt_reset_option, written as the view binding generator would.
 */
public final class SumupFragmentBtResetOptionBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final SumUpHeaderBar headerBar;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvDescription;

    @NonNull
    public final RecyclerView rvResetOption;

    @NonNull
    public final Button btnConnect;

    private SumupFragmentBtResetOptionBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.headerBar = require(rootView, R.id.header_bar);
        this.tvTitle = require(rootView, R.id.tv_title);
        this.tvDescription = require(rootView, R.id.tv_description);
        this.rvResetOption = require(rootView, R.id.rv_reset_option);
        this.btnConnect = require(rootView, R.id.btn_connect);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SumupFragmentBtResetOptionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SumupFragmentBtResetOptionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params for the root, and attaching is done by hand
        // below, so attachToParent true with a null parent throws at addView.
        View root = inflater.inflate(R.layout.sumup_fragment_bt_reset_option, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SumupFragmentBtResetOptionBinding bind(@NonNull View rootView) {
        // The cast requires the layout root to be a LinearLayout; any other type throws
        // ClassCastException before any child is looked up.
        return new SumupFragmentBtResetOptionBinding((LinearLayout) rootView);
    }

    private static <T extends View> T require(View rootView, int id) {
        // findViewById checks the root and all its descendants, and returns null when no view
        // carries the id.
        T view = rootView.findViewById(id);
        if (view == null) {
            // Failing here, when the binding is built, keeps the NonNull promise on every field;
            // the message names the id's resource rather than its raw number.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
