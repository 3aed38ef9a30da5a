/*
 * Lets the driver pick any openable file, copies it into the app's cache under its own file name,
 * and sends the copy's path with the login id through UploadTask. The picker's answer arrives in
 * onActivityResult, and onDocumentUploadResult turns a response into a success or failure message
 * on the shared small screen.
 */
package com.altavo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** The driver's documents: the button picks one and uploads it; the upload's answer is shown here. */
public class UploadDocActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to tell this picker's answer from any other
     * result.
     */
    static final int PICK_DOCUMENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.small_screen);
        ((TextView) findViewById(R.id.small_title)).setText(AppUtils.getResourceString(R.string.upload_documents));
        findViewById(R.id.small_button).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_DOCUMENT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, a cancelled pick or an answer without a URI is ignored, leaving the
        // screen as it was.
        if (requestCode != PICK_DOCUMENT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri document = data.getData();
        // File.getName keeps only the part after the last slash, e.g. "docs/licence.pdf" becomes
        // "licence.pdf", so the copy lands directly in the cache directory; a later pick with the
        // same name overwrites the earlier copy.
        String name = document.getLastPathSegment() == null ? "document" : new File(document.getLastPathSegment()).getName();
        File copy = new File(getCacheDir(), name);
        try (InputStream in = getContentResolver().openInputStream(document); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; try-with-resources
            // closes both streams even when a write throws.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            // Any exception while opening or copying skips the upload and reports through the same
            // method that shows an upload's answer.
            onDocumentUploadResult("");
            return;
        }
        ArrayList<String[]> params = new ArrayList<>();
        params.add(new String[]{"type", "uploaddocument"});
        params.add(new String[]{"loginid", AppUtils.getLoginString("loginId")});
        // a document is sent as it is (an empty extra would scale it as a photo)
        new UploadTask(this, copy.getPath(), name, params, "document").execute();
    }

    public void onDocumentUploadResult(String response) {
        boolean ok = AppUtils.isJsonFlagOn(AppConstants.RESPONSE_STATUS_KEY, response);
        ((TextView) findViewById(R.id.small_message)).setText(AppUtils.getResourceString(ok ? R.string.upload_done : R.string.upload_failed));
    }
}
