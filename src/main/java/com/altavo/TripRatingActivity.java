/*
 * Shows the shared small screen with its rating bar and hands the chosen stars back to the
 * starting activity when the button is pressed. Leaving by back sets no result, so the caller gets
 * RESULT_CANCELED and no extra.
 */
package com.altavo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Rates the trip just ended; the result carries "rating" (stars). */
public class TripRatingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_screen);
        ((TextView) findViewById(R.id.small_title)).setText(AppUtils.getResourceString(R.string.rate_trip));
        final RatingBar rating = findViewById(R.id.small_rating);
        // Made visible here because UploadDocActivity uses the same layout and never touches the
        // rating bar.
        rating.setVisibility(View.VISIBLE);
        findViewById(R.id.small_button).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("rating", rating.getRating()));
            finish();
        });
    }
}
