/*
 * Builds its form in code: one EditText per entry of LABELS, filled from a tariff taken from
 * FareEngine.cachedTariffs or freshly made. The button writes the fields back into that tariff
 * unless in view-only mode, then closes with RESULT_OK. A new tariff joins the cached list only on
 * save, so leaving by the back key adds nothing and sets no OK result.
 */
package com.altavo;

import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * One of the driver's own tariffs (extra "tariff": its index in FareEngine.cachedTariffs, -1 for a
 * new one around the current position; "viewonly" shows it without saving): its names, starting
 * charge, first-level price and units, and minimum charge.
 */
public class TariffonDevice extends AppCompatActivity {
    /**
     * This order, the order of values in onCreate and the field indexes in save must stay the
     * same; the first two entries are text, the rest numbers.
     */
    private static final int[] LABELS = {R.string.tariff_desc, R.string.tariff_userdesc, R.string.startingcharge,
            R.string.tariff_price1, R.string.tariff_unit_dist1, R.string.tariff_unit_time1, R.string.tariff_mincharge};
    private final EditText[] fields = new EditText[LABELS.length];
    private tarifdata tariff;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        index = getIntent().getIntExtra("tariff", -1);
        boolean viewOnly = getIntent().getBooleanExtra("viewonly", false);
        // An index outside the list is treated like -1, so save appends the tariff instead of
        // replacing one.
        if (index >= 0 && index < FareEngine.cachedTariffs.size()) {
            tariff = (tarifdata) FareEngine.cachedTariffs.get(index);
        } else {
            index = -1;
            tariff = new tarifdata();
            // Without a last known position the new tariff is centred on an empty Location, whose
            // latitude and longitude are 0.
            Location here = AppUtils.lastLocation != null ? AppUtils.lastLocation : new Location("none");
            tariff.setCenterPointAndMap(here, null);
            tariff.setAllTimeTable();
        }
        // Numbers become text by concatenation, e.g. 2.5 shows as "2.5"; the two text values may
        // be null and are shown empty below.
        String[] values = {tariff.area_desc, tariff.area_tarifuserdesc, "" + tariff.area_startingcharge, "" + tariff.area_price1,
                "" + tariff.area_unit_dist1, "" + tariff.area_unit_time1, "" + tariff.area_mincharge};
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint(LABELS[i]);
            fields[i].setText(values[i] == null ? "" : values[i]);
            // Decimal input without the signed flag, so a minus sign can't be typed.
            if (i > 1) fields[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            fields[i].setEnabled(!viewOnly);
            form.addView(fields[i]);
        }
        Button save = new Button(this);
        save.setText(viewOnly ? AppUtils.getResourceString(R.string.ok) : AppUtils.getResourceString(R.string.save));
        save.setOnClickListener(v -> {
            // View-only mode skips saving yet still reports RESULT_OK.
            if (!viewOnly) save();
            setResult(RESULT_OK);
            finish();
        });
        form.addView(save);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    private void save() {
        tariff.area_desc = fields[0].getText().toString();
        tariff.area_tarifuserdesc = fields[1].getText().toString();
        tariff.area_startingcharge = AppUtils.parseDoubleOrDefault(0, fields[2].getText().toString());
        tariff.area_price1 = AppUtils.parseDoubleOrDefault(0, fields[3].getText().toString());
        tariff.area_unit_dist1 = AppUtils.parseDoubleOrDefault(0, fields[4].getText().toString());
        tariff.area_unit_time1 = AppUtils.parseDoubleOrDefault(0, fields[5].getText().toString());
        tariff.area_mincharge = AppUtils.parseDoubleOrDefault(0, fields[6].getText().toString());
        // An existing tariff was changed in place in the list, so only a new one must be added;
        // saveTariffs then stores the whole list.
        if (index < 0) FareEngine.cachedTariffs.add(tariff);
        AltaVoActivity.saveTariffs();
    }
}
