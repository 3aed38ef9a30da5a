/*
 * Shows the maintenance title and message on the shared small screen; its button ends the whole
 * task stack rather than just this screen.
 */
package com.altavo;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The server is in maintenance: nothing works until it is back, so the button closes the app. */
public class MaintenanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_screen);
        ((TextView) findViewById(R.id.small_title)).setText(AppUtils.getResourceString(R.string.maintenance_title));
        ((TextView) findViewById(R.id.small_message)).setText(AppUtils.getResourceString(R.string.maintenance_message));
        // finishAffinity also finishes the activities below this one in the task, so the app
        // cannot be used behind it.
        findViewById(R.id.small_button).setOnClickListener(v -> finishAffinity());
    }
}
