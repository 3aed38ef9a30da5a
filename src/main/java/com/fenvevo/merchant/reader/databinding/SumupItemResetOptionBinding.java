/*
 * Exposes the six views of one reset option row: icon, title, description, progress bar,
 * confirmation image and navigation icon. Whether created by inflate or wrapped by bind, the row
 * reaches the private constructor, which resolves each id in order through require. No binding
 * exists unless all six are present.
 */
package com.fenvevo.merchant.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenvevo.merchant.reader.R;

/**
 * View binding of layout sumup_item_reset_option, written as the view binding generator would.
 */
public final class SumupItemResetOptionBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivIcon;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final TextView tvDescription;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final ImageView ivConfirmation;

    @NonNull
    public final ImageView ivNavigationIcon;

    private SumupItemResetOptionBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.ivIcon = require(rootView, R.id.iv_icon);
        this.tvTitle = require(rootView, R.id.tv_title);
        this.tvDescription = require(rootView, R.id.tv_description);
        this.progressBar = require(rootView, R.id.progress_bar);
        this.ivConfirmation = require(rootView, R.id.iv_confirmation);
        // Example: a row layout that has every view except iv_navigation_icon passes five lookups
        // and then throws, naming that resource.
        this.ivNavigationIcon = require(rootView, R.id.iv_navigation_icon);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SumupItemResetOptionBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for an inflation with no parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SumupItemResetOptionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches; when asked to attach, this method adds the root to the
        // parent itself, so parent must not be null in that case.
        View root = inflater.inflate(R.layout.sumup_item_reset_option, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SumupItemResetOptionBinding bind(@NonNull View rootView) {
        // Requires a LinearLayout root; any other type throws ClassCastException.
        return new SumupItemResetOptionBinding((LinearLayout) rootView);
    }

    private static <T extends View> T require(View rootView, int id) {
        // findViewById returns null when no view in the tree has the id, and the check below turns
        // that into an exception.
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
