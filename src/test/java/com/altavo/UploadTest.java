/*
 * Follows a document upload from the main menu. Choosing the documents item must start
 * UploadDocActivity, which is then built from that same intent. Its button asks for a file with
 * ACTION_GET_CONTENT, and the test answers with a temp file's URI. The screen then posts the file
 * to the backend, and the test checks the recorded multipart body and the message shown.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.AltaVoBackend;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void aDocumentPickedInTheScreenOfTheMainMenuIsUploadedWithTheDriversLoginAndTheAnswerShown() throws Exception {
        try (AltaVoBackend backend = new AltaVoBackend()) {
            // Set before the main screen is built, so its requests reach this backend.
            AppUtils.setLoginString("SERVERURL", backend.url());
            // the main menu opens the documents' screen
            AltaVoActivity main = Robolectric.buildActivity(AltaVoActivity.class).setup().get();
            // RoboMenuItem is Robolectric's fake menu item, carrying only the id the handler
            // checks.
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_documents));
            Intent documents = shadowOf(main).getNextStartedActivity();
            assertEquals(UploadDocActivity.class.getName(), documents.getComponent().getClassName());
            ActivityController<UploadDocActivity> controller = Robolectric.buildActivity(UploadDocActivity.class, documents).setup();
            // Set before the pick, since the upload sends this login id, 42, with the file.
            AppUtils.setLoginString("loginId", "42");
            // The generated name must appear as the filename in the upload's part for vImage.
            File document = File.createTempFile("licence", ".pdf");
            Files.write(document.toPath(), "%PDF driving licence".getBytes(StandardCharsets.UTF_8));
            UploadDocActivity screen = controller.get();
            screen.findViewById(R.id.small_button).performClick();
            Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            // receiveResult matches the intent of the started request and hands the result to the
            // screen's onActivityResult with that request's code.
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));

            TextView message = screen.findViewById(R.id.small_message);
            // The message stays empty until the backend's answer arrives.
            ScreenTests.waitFor(() -> message.length() > 0);
            assertEquals(AppUtils.getResourceString(R.string.upload_done), message.getText().toString());
            String upload = backend.uploads.get(0);
            assertTrue(upload, upload.contains("name=\"vImage\"; filename=\"" + document.getName() + "\""));
            assertTrue(upload, upload.contains("%PDF driving licence"));
            // The body must name the upload type uploaddocument and carry the login id.
            assertTrue(upload, upload.contains("uploaddocument") && upload.contains("42"));
        }
    }
}
