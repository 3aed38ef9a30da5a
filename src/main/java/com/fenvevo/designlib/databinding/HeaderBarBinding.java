/*
 * Binds the views of a merge layout that is inflated straight into a given parent, so that parent
 * becomes the binding's root. Every field is looked up by id under that parent once, in the
 * constructor, and is not looked up again.
 */
package com.fenvevo.designlib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.fenvevo.base.common.R;

/**
 * View binding of layout header_bar (a merge layout), written as the view binding generator would.
 */
public final class HeaderBarBinding implements ViewBinding {

    @NonNull
    private final View rootView;

    @NonNull
    public final ImageView actionItem;

    @NonNull
    public final ImageView overflowMenuItem;

    @NonNull
    public final ImageView primaryNavigation;

    @NonNull
    public final TextView secondaryNavigationButtonBackToHome;

    @NonNull
    public final ImageView secondaryNavigationIconBackToHome;

    @NonNull
    public final TextView superscriptTitleText;

    @NonNull
    public final TextView titleText;

    /**
     * The lookups search the whole parent, so the merged children must already be added, which
     * inflate does before calling this constructor.
     */
    private HeaderBarBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.actionItem = rootView.findViewById(R.id.action_item);
        this.overflowMenuItem = rootView.findViewById(R.id.overflow_menu_item);
        this.primaryNavigation = rootView.findViewById(R.id.primary_navigation);
        this.secondaryNavigationButtonBackToHome = rootView.findViewById(R.id.secondary_navigation_button_back_to_home);
        this.secondaryNavigationIconBackToHome = rootView.findViewById(R.id.secondary_navigation_icon_back_to_home);
        this.superscriptTitleText = rootView.findViewById(R.id.superscript_title_text);
        this.titleText = rootView.findViewById(R.id.title_text);
    }

    /**
     * Returns the parent that was passed to inflate, not a view from the layout itself.
     */
    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * A merge layout has no root of its own and must be inflated into a parent, which is why
     * parent is required and no detached form exists.
     */
    @NonNull
    public static HeaderBarBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // With a non-null parent, this call adds the merged children to parent directly.
        inflater.inflate(R.layout.header_bar, parent);
        return new HeaderBarBinding(parent);
    }
}
