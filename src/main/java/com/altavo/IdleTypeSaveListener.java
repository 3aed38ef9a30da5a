/*
 * Saves the value typed in the idle-type dialog: it parses the number, rebuilds the
 * semicolon-joined idletype string in the shared params map, writes the map to the file at its
 * "path" entry when there is one, and redraws the idle rows.
 */
package com.altavo;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import java.io.File;

class IdleTypeSaveListener implements DialogInterface.OnClickListener {
    final IdleTypeEditClickListener outer;
    final EditText input;

    IdleTypeSaveListener(IdleTypeEditClickListener _outer, EditText _input) {
        outer = _outer;
        input = _input;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        try {
            String sss = input.getText().toString();
            if (sss.contains(",")) {
                // Accepts a comma as the decimal separator, so "2,5" parses as 2.5.
                sss = sss.replaceAll(",", ".");
            }
            double sssnow = Double.parseDouble(sss);
            String str = "";
            // Example: idleTypes {"A","B"}, selectedIndex 1, idleLabels[0] "L" and input 2.5 give
            // "A;L-2.5;", with a semicolon after every entry.
            for (int pind = 0; pind < outer.idleTypes.length; pind++) {
                if (pind==outer.selectedIndex)  str = str+outer.idleLabels[0]+"-"+sssnow+";";
                else str = str+outer.idleTypes[pind]+";";
            }
            outer.params.put("idletype", str);
            /*Salva file e rigenera pannello*/
            String pathf = (String) outer.params.get("path");
            if (pathf!=null) {
                File fh = new File(pathf);
                AppUtils.writeXmlFile(outer.params, fh, true);
            }
            ShiftSuisse.buildIdleRowsFor(outer.shiftSuisse, outer.idleView, outer.rowsLayout, outer.params);

        } catch (Exception ex) {
            // A parse failure reaches here before params is touched, so nothing is stored, written
            // or redrawn.
            Log.e("MTC", "error");
        }
    }
}
