/*
 * Lists driver, company and car details from AltaVoActivity's static getters on the shared small
 * screen; onImageUploadResult is a public entry point that reports an upload's outcome over this
 * screen.
 */
package com.altavo;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The driver's profile as logged in; an uploaded photo's answer is shown here. */
public class MyProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_screen);
        ((TextView) findViewById(R.id.small_title)).setText(AppUtils.getResourceString(R.string.my_profile));
        ((TextView) findViewById(R.id.small_message)).setText(AltaVoActivity.getDriverInfo(true, true) + "\n"
                + AltaVoActivity.getCompanyInfo(true) + "\n" + AltaVoActivity.getCarNumber("Y"));
        findViewById(R.id.small_button).setOnClickListener(v -> finish());
    }

    /**
     * Takes the raw server answer; the screen stays open whichever message is shown.
     */
    public void onImageUploadResult(String response) {
        // Only the status key's flag decides success; any other content of the answer is ignored.
        boolean ok = AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, response);
        AppUtils.showAlert("", AppUtils.getResourceString(ok ? R.string.upload_done : R.string.upload_failed), this);
    }
}
