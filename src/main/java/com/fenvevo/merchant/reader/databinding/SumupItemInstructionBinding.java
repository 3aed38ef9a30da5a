/*
 * Holds the number, title and description text views of one instruction row, looked up once when
 * the binding is built. Rows are created with inflate, or an existing row root is passed to bind.
 * Either way the constructor calls require for each id and fails at once if the row layout lacks
 * one.
 */
package com.fenvevo.merchant.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenvevo.merchant.reader.R;

/**
 * View binding of layout sumup_item_instruction, written as the view binding generator would.
 */
public final class SumupItemInstructionBinding implements ViewBinding {

    /**
     * Kept private and exposed only through getRoot, which narrows the return type to
     * LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvInstructionNumber;

    @NonNull
    public final TextView tvInstructionTitle;

    @NonNull
    public final TextView tvInstructionDescription;

    private SumupItemInstructionBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.tvInstructionNumber = require(rootView, R.id.tv_instruction_number);
        this.tvInstructionTitle = require(rootView, R.id.tv_instruction_title);
        this.tvInstructionDescription = require(rootView, R.id.tv_instruction_description);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SumupItemInstructionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SumupItemInstructionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent while refusing to attach lets the root take layout params suited to
        // that container, without the inflater adding it.
        View root = inflater.inflate(R.layout.sumup_item_instruction, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SumupItemInstructionBinding bind(@NonNull View rootView) {
        // A root that is not a LinearLayout throws ClassCastException here.
        return new SumupItemInstructionBinding((LinearLayout) rootView);
    }

    private static <T extends View> T require(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
