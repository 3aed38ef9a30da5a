/*
 * Starts ChatHeadService twice with a cab request. Only the first start may open
 * CabRequestedActivity, and that screen must show the request's message.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    @Test
    public void cabRequestOpensTheRequestScreenWithItsMessageOnce() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent request = new Intent(app, ChatHeadService.class).putExtra("Message", "Bahnhofstrasse 1, 2 persons");
        // Two start commands, with start ids 1 and 2, model a running service that receives the
        // request again.
        Robolectric.buildService(ChatHeadService.class, request).create().startCommand(0, 1).startCommand(0, 2);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CabRequestedActivity.class.getName(), opened.getComponent().getClassName());
        // a later start of the running service only takes the new message
        assertNull(shadowOf(app).getNextStartedActivity());
        // The screen is built from the very intent the service started, so the Message extra must
        // reach small_message through it.
        try (ActivityController<CabRequestedActivity> screen = Robolectric.buildActivity(CabRequestedActivity.class, opened).setup()) {
            assertEquals("Bahnhofstrasse 1, 2 persons", ((TextView) screen.get().findViewById(R.id.small_message)).getText().toString());
        }
    }
}
