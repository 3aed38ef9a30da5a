package com.altavo;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The driver's documents; an upload's answer is shown here. */
public class UploadDocActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_screen);
        ((TextView) findViewById(R.id.small_title)).setText(AppUtils.getResourceString(R.string.upload_documents));
        findViewById(R.id.small_button).setOnClickListener(v -> finish());
    }

    public void onDocumentUploadResult(String response) {
        boolean ok = AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, response);
        ((TextView) findViewById(R.id.small_message)).setText(AppUtils.getResourceString(ok ? R.string.upload_done : R.string.upload_failed));
    }
}
