/*
 * Fills the shared small_screen layout with the cab-request title and the message carried by the
 * starting intent; its single button only closes the screen.
 */
package com.altavo;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** A cab request came in: shows its message (extra "Message"). */
public class CabRequestedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_screen);
        ((TextView) findViewById(R.id.small_title)).setText(AppUtils.getResourceString(R.string.cab_requested));
        // A missing extra comes back null, which the next line turns into an empty message.
        String message = getIntent().getStringExtra("Message");
        ((TextView) findViewById(R.id.small_message)).setText(message == null ? "" : message);
        // finish returns to whatever activity lies below; no result is set.
        findViewById(R.id.small_button).setOnClickListener(v -> finish());
    }
}
