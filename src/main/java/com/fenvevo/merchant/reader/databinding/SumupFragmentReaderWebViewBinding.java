/*
 * Binds the toolbar, pull-to-refresh container and web view of the reader web page screen to
 * fields. Callers reach it through inflate, which creates the views from the layout, or through
 * bind, which takes a tree that already exists. The private constructor then looks up each id once
 * with require, so all three fields are non-null from construction on.
 */
package com.fenvevo.merchant.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import com.fenvevo.merchant.reader.R;

/**
 * View binding of layout sumup_fragment_reader_web_view, written as the view binding generator would.
 */
public final class SumupFragmentReaderWebViewBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final SwipeRefreshLayout swipeRefreshLayout;

    @NonNull
    public final WebView webViewCustom;

    private SumupFragmentReaderWebViewBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = require(rootView, R.id.toolbar);
        this.swipeRefreshLayout = require(rootView, R.id.swipe_refresh_layout);
        this.webViewCustom = require(rootView, R.id.web_view_custom);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SumupFragmentReaderWebViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflate(inflater, null, false): with no parent, the root gets no container
        // layout params and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SumupFragmentReaderWebViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sumup_fragment_reader_web_view, parent, false);
        if (attachToParent) {
            // Attaching here rather than through the inflater keeps the returned view as the
            // inflated root; the inflater returns the parent instead when it attaches.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SumupFragmentReaderWebViewBinding bind(@NonNull View rootView) {
        return new SumupFragmentReaderWebViewBinding((LinearLayout) rootView);
    }

    private static <T extends View> T require(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            // Throws NullPointerException with the resource name, so a missing web_view_custom id
            // is reported by name and not as a raw integer.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
