/*
 * Sets only the title on the shared small screen; the message view keeps whatever the layout gives
 * it, and the button just closes the screen.
 */
package com.altavo;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The driver reached the pick-up: tells so until the driver closes it. */
public class DriverArrivedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_screen);
        ((TextView) findViewById(R.id.small_title)).setText(AppUtils.getResourceString(R.string.driver_arrived));
        // finish returns to the activity below; no result is set.
        findViewById(R.id.small_button).setOnClickListener(v -> finish());
    }
}
