/*
 * Binds the successful-transaction layout: the amount and details text views and the nested
 * notification and buttons block, all looked up once when the binding is built.
 */
package com.fenvevo.txresult.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.fenvevo.txresult.R;

/**
 * View binding of layout fragment_transaction_success, written as the view binding generator would.
 */
public final class FragmentTransactionSuccessBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvAmount;

    @NonNull
    public final TextView tvDetails;

    @NonNull
    public final TxresultNotificationAndButtonsBinding notificationAndButtons;

    private FragmentTransactionSuccessBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.tvAmount = require(rootView, R.id.tv_amount);
        this.tvDetails = require(rootView, R.id.tv_details);
        // The included layout is found by its include id and passed to
        // TxresultNotificationAndButtonsBinding.bind. Its root must therefore also be a
        // LinearLayout and hold the toast, print and done views.
        this.notificationAndButtons = TxresultNotificationAndButtonsBinding.bind(require(rootView, R.id.notification_and_buttons));
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTransactionSuccessBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentTransactionSuccessBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent true needs a non-null parent, because inflation never attaches and
        // addView does it afterwards.
        View root = inflater.inflate(R.layout.fragment_transaction_success, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTransactionSuccessBinding bind(@NonNull View rootView) {
        // Throws ClassCastException unless the root is a LinearLayout.
        return new FragmentTransactionSuccessBinding((LinearLayout) rootView);
    }

    private static <T extends View> T require(View rootView, int id) {
        T view = rootView.findViewById(id);
        // Fails at once with the missing view's resource name instead of leaving a null field.
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
