/*
 * Resolves the header, title and reader list of the reader selection screen from a single root and
 * keeps them for the binding's lifetime. inflate builds the view tree and bind wraps a tree built
 * elsewhere. Both go through the constructor, whose require calls throw on the first id that is
 * absent.
 */
package com.fenvevo.merchant.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.fenvevo.designlib.circuitui.components.SumUpHeaderBar;
import com.fenvevo.merchant.reader.R;

/**
 * View binding of layout sumup_fragment_reader_selection, written as the view binding generator would.
 */
public final class SumupFragmentReaderSelectionBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final SumUpHeaderBar headerBar;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final RecyclerView rvReaderList;

    private SumupFragmentReaderSelectionBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.headerBar = require(rootView, R.id.header_bar);
        this.tvTitle = require(rootView, R.id.tv_title);
        this.rvReaderList = require(rootView, R.id.rv_reader_list);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SumupFragmentReaderSelectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SumupFragmentReaderSelectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.sumup_fragment_reader_selection, parent, false);
        // With attachToParent true the parent must be non-null, because addView is called on it
        // directly; the inflater itself is never asked to attach.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SumupFragmentReaderSelectionBinding bind(@NonNull View rootView) {
        // bind inflates nothing, so it can wrap a tree made by another inflater, provided that
        // tree's root is a LinearLayout.
        return new SumupFragmentReaderSelectionBinding((LinearLayout) rootView);
    }

    private static <T extends View> T require(View rootView, int id) {
        // The generic return lets each field receive its own view type without a cast in the
        // constructor; a view of the wrong type under an id surfaces as ClassCastException at the
        // assignment.
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
