/*
 * Reads the company name, phone and e-mail address from AppUtils.prefs and shows them one per line
 * on the shared small screen; the button opens an e-mail app and closes the screen.
 */
package com.altavo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The taxi company's phone and e-mail from the settings; the button writes an e-mail. */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_screen);
        ((TextView) findViewById(R.id.small_title)).setText(AppUtils.getResourceString(R.string.contactdetails));
        // Each missing setting reads as an empty string, so the text always has three lines, some
        // possibly blank.
        String company = AppUtils.prefs.getString("taxicompanyname", "");
        String phone = AppUtils.prefs.getString("taxicompanytel", "");
        final String email = AppUtils.prefs.getString("emailaddress", "");
        ((TextView) findViewById(R.id.small_message)).setText(company + "\n" + phone + "\n" + email);
        findViewById(R.id.small_button).setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto URI limits the choice to e-mail apps; with no address
            // the button only closes the screen.
            if (!email.isEmpty()) startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
            finish();
        });
    }
}
