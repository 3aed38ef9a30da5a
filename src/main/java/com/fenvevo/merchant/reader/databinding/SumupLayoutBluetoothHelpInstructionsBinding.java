/*
 * Holds the header, reader icon, help title, instruction list, software update group, notify text
 * and connect button of the Bluetooth help instructions layout. inflate creates the tree and calls
 * bind, and bind passes the root straight to the constructor, which resolves all seven ids through
 * require. Unlike the other bindings, it keeps the root as a plain View, so the layout's root
 * element may be of any type.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.fenvevo.designlib.circuitui.components.SumUpHeaderBar;
import com.fenvevo.merchant.reader.R;

/**
 * View binding of layout sumup_layout_bluetooth_help_instructions, written as the view binding generator would.
 */
public final class SumupLayoutBluetoothHelpInstructionsBinding implements ViewBinding {

    /**
     * Typed as View, so getRoot gives callers no container-specific methods.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final SumUpHeaderBar headerBar;

    @NonNull
    public final ImageView ivReaderIcon;

    @NonNull
    public final TextView tvHelpTitle;

    @NonNull
    public final RecyclerView rvInstruction;

    /**
     * Only this child has to be a LinearLayout; a view of another type under group_software_update
     * throws ClassCastException in the constructor.
     */
    @NonNull
    public final LinearLayout groupSoftwareUpdate;

    @NonNull
    public final TextView tvNotifyAction;

    @NonNull
    public final Button btnConnect;

    private SumupLayoutBluetoothHelpInstructionsBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.headerBar = require(rootView, R.id.header_bar);
        this.ivReaderIcon = require(rootView, R.id.iv_reader_icon);
        this.tvHelpTitle = require(rootView, R.id.tv_help_title);
        this.rvInstruction = require(rootView, R.id.rv_instruction);
        this.groupSoftwareUpdate = require(rootView, R.id.group_software_update);
        this.tvNotifyAction = require(rootView, R.id.tv_notify_action);
        this.btnConnect = require(rootView, R.id.btn_connect);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static SumupLayoutBluetoothHelpInstructionsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SumupLayoutBluetoothHelpInstructionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Layout params come from the parent when one is given, but attaching is left to the
        // addView call below, which needs a non-null parent.
        View root = inflater.inflate(R.layout.sumup_layout_bluetooth_help_instructions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SumupLayoutBluetoothHelpInstructionsBinding bind(@NonNull View rootView) {
        // No cast is applied, so any root view type is accepted; a missing child id still throws
        // from require.
        return new SumupLayoutBluetoothHelpInstructionsBinding(rootView);
    }

    private static <T extends View> T require(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
