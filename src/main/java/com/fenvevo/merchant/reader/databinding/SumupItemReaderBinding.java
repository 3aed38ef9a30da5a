/*
 * Gives one reader row's icon and name views as final fields. inflate builds the row from its
 * layout and hands it to bind. bind casts the root and runs the constructor, where require
 * resolves both ids and throws with the resource name if either is missing.
 */
package com.fenvevo.merchant.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenvevo.merchant.reader.R;

/**
 * View binding of layout sumup_item_reader, written as the view binding generator would.
 */
public final class SumupItemReaderBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivReaderIcon;

    @NonNull
    public final TextView tvReaderName;

    private SumupItemReaderBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.ivReaderIcon = require(rootView, R.id.iv_reader_icon);
        this.tvReaderName = require(rootView, R.id.tv_reader_name);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SumupItemReaderBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the row is inflated on its own, so the layout params declared on the
        // row's XML root are not applied.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SumupItemReaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sumup_item_reader, parent, false);
        // attachToParent true needs a non-null parent; the view that is returned and bound is
        // always the inflated row, never the parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SumupItemReaderBinding bind(@NonNull View rootView) {
        return new SumupItemReaderBinding((LinearLayout) rootView);
    }

    private static <T extends View> T require(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
