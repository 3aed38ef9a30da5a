/*
 * Shows a dialog for editing one idle-type entry as a signed decimal number, prefilled with
 * initialText. The constructor only stores the caller's arrays, map, view and layout. onClick
 * builds the field and the dialog, and the OK button hands this listener and the field to
 * IdleTypeSaveListener, which reads those stored values to rewrite the entry, save it and redraw.
 */
package com.altavo;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

class IdleTypeEditClickListener implements View.OnClickListener {
    final ShiftSuisse shiftSuisse;
    final String initialText;
    final String[] idleTypes;
    /**
     * Index of the entry in idleTypes that a save replaces; the other entries are copied back
     * unchanged.
     */
    final int selectedIndex;
    /**
     * Only element 0 is read on save, as the prefix of the rewritten entry.
     */
    final String[] idleLabels;
    final HashMap params;
    final TextView idleView;
    final LinearLayout rowsLayout;

    IdleTypeEditClickListener(ShiftSuisse _shiftSuisse, String _initialText, String[] _idleTypes, int _selectedIndex, String[] _idleLabels, HashMap _params, TextView _idleView, LinearLayout _rowsLayout) {
        shiftSuisse = _shiftSuisse;
        initialText = _initialText;
        idleTypes = _idleTypes;
        selectedIndex = _selectedIndex;
        idleLabels = _idleLabels;
        params = _params;
        idleView = _idleView;
        rowsLayout = _rowsLayout;
    }
    @Override
    public void onClick(View v) {
        EditText input = new EditText(MyApp.getAppContext());
        input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // This call sets the input type that stays in effect: digits with an optional sign and a
        // decimal point.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        InputMethodManager imm = (InputMethodManager) shiftSuisse.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

        input.setText(initialText);
        // Puts the cursor after the prefilled text so typing continues the current value.
        input.setSelection(input.length());

        TextView customtitle = AppUtils.createLabelView(AppUtils.getResourceString(R.string.labelIdleType));
        // Not cancelable and with only an OK button, so the back key and outside touches do not
        // close it; it closes through the save path.
        AlertDialog.Builder builder = new AlertDialog.Builder(shiftSuisse.context)
                .setCustomTitle(customtitle)
                .setCancelable(false)
                .setMessage(AppUtils.getResourceString(R.string.soldiniInput))
                .setView(input)
                .setPositiveButton(AppUtils.getResourceString(R.string.labelOk), new IdleTypeSaveListener(this, input));
        builder.show();

    }
}
