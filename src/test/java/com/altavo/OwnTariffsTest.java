/*
 * Drives the tariff list screen and the tariff editor. Tariffs are added through the editor, read
 * back from their file after an app restart, and deleted. Pool tariffs are fetched from an
 * in-process backend. Activities started by a screen are built by hand from the recorded intent,
 * and results are handed back with receiveResult, since Robolectric launches nothing by itself.
 * The checks read the list's row texts and FareEngine's static tariff lists.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.AltaVoBackend;

/** The driver's own tariffs on the device, and the fleet pools' tariffs downloaded from the backend. */
@RunWith(RobolectricTestRunner.class)
public class OwnTariffsTest {

    @Before
    public void setUp() {
        // These lists are static and outlive a test, so each test starts them empty.
        FareEngine.tariffs.clear();
        FareEngine.tariffList.clear();
        FareEngine.cachedTariffs.clear();
        AltaVoActivity.poolList.clear();
    }

    /** The first view in the list whose text is text. */
    private static View labelled(ViewGroup list, String text) {
        // Looks only at direct children, not deeper, and fails the test when no row has the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) return child;
        }
        throw new AssertionError("no " + text);
    }

    /**
     * Texts are joined with '\n', so a check for "Old town\nNight" needs those texts in adjacent
     * rows or one text holding the line break.
     */
    private static String texts(ViewGroup list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) all.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return all.toString();
    }

    /** The Tariffs screen, opened from the main screen's menu. */
    private static ActivityController<OwnTariffs> openTariffs(AltaVoActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_tariffs);
        // The menu click only records the intent; the screen is built from it here.
        return Robolectric.buildActivity(OwnTariffs.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Adds a tariff from the list through the tariff editor: its area, name and starting charge. */
    private static void addTariff(OwnTariffs screen, ViewGroup list, String area, String name, String charge) {
        labelled(list, AppUtils.getResourceString(R.string.addnewtariff)).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The add row must start the editor with -1 in the tariff extra.
        assertEquals(-1, edit.getIntExtra("tariff", 0));
        try (ActivityController<TariffonDevice> editor = Robolectric.buildActivity(TariffonDevice.class, edit).setup()) {
            // The editor's fields sit in the first child of a ScrollView that is the content's
            // first child, in the order area, name, starting charge, with the control clicked next
            // as the last child.
            ViewGroup fields = (ViewGroup) ((ScrollView) ((ViewGroup) editor.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            ((EditText) fields.getChildAt(0)).setText(area);
            ((EditText) fields.getChildAt(1)).setText(name);
            ((EditText) fields.getChildAt(2)).setText(charge);
            fields.getChildAt(fields.getChildCount() - 1).performClick();
            // Clicking that last child must finish the editor.
            assertTrue(editor.get().isFinishing());
        }
        // The result is handed back to the list screen by hand, so it can show the new tariff.
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, null);
    }

    @Test
    public void newTariffsAreEditedKeptOverARestartAndDeleted() throws Exception {
        try (ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup();
             ActivityController<OwnTariffs> controller = openTariffs(main.get())) {
            ViewGroup list = controller.get().findViewById(R.id.linearLayoutTariffs);
            addTariff(controller.get(), list, "Old town", "Night", "7.5");
            addTariff(controller.get(), list, "Airport", "Day", "6");
            assertTrue(texts(list), texts(list).contains("Old town\nNight") && texts(list).contains("Airport\nDay"));
        }

        // the app starts again: the meter's service, started by the main screen, reads them back from their file
        FareEngine.cachedTariffs.clear();
        // With the cache emptied, the tariffs can only come back from the file the service reads
        // when it is created.
        try (ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup()) {
            Intent meter = shadowOf(main.get()).getAllStartedServices().stream()
                    .filter(started -> started.getComponent().getClassName().equals(FareEngine.class.getName())).findFirst().get();
            // The service is created from the very intent the main screen started.
            Robolectric.buildService(FareEngine.class, meter).create();
            try (ActivityController<OwnTariffs> controller = openTariffs(main.get())) {
                ViewGroup list = controller.get().findViewById(R.id.linearLayoutTariffs);
                assertTrue(texts(list), texts(list).contains("Old town\nNight") && texts(list).contains("Airport\nDay"));
                // 7.5 from the first tariff added shows that both its place and its starting
                // charge survived the file.
                assertEquals(7.5, ((tarifdata) FareEngine.cachedTariffs.get(0)).area_startingcharge, 0);

                // The first delete row belongs to the first tariff, as the single remaining "Day"
                // below confirms.
                labelled(list, AppUtils.getResourceString(R.string.deletetariff)).performClick();
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ScreenTests.waitFor(() -> true);
                assertEquals(1, FareEngine.cachedTariffs.size());
                // Clearing the cache and reloading shows the deletion reached the file, not only
                // memory.
                FareEngine.cachedTariffs.clear();
                FareEngine.loadTariffsFromXml();
                assertEquals(1, FareEngine.cachedTariffs.size());
                assertEquals("Day", ((tarifdata) FareEngine.cachedTariffs.get(0)).area_tarifuserdesc);
            }
        }
    }

    @Test
    public void thePoolsTariffsAreDownloadedForTheMeter() throws Exception {
        try (AltaVoBackend backend = new AltaVoBackend()) {
            backend.pools.put("zurich", "Taxi Zurich");
            Map<String, String> tariff = new LinkedHashMap<>();
            tariff.put("area_ref", "7");
            tariff.put("area_seq", "1");
            tariff.put("area_desc", "Zurich");
            tariff.put("area_tarifuserdesc", "Day");
            tariff.put("area_startingcharge", "6.0");
            tariff.put("area_price1", "3.8");
            backend.tariffs.put("zurich", java.util.Collections.singletonList(tariff));
            AppUtils.setLoginString("SERVERURL", backend.url());
            // POOLLIST names the pool whose tariffs are fetched, the same key the backend's pools
            // and tariffs use.
            AppUtils.setLoginString("POOLLIST", "zurich");
            try (ActivityController<AltaVoActivity> main = Robolectric.buildActivity(AltaVoActivity.class).setup();
                 ActivityController<OwnTariffs> controller = Robolectric.buildActivity(OwnTariffs.class).setup()) {
                OwnTariffs screen = controller.get();
                ViewGroup list = screen.findViewById(R.id.linearLayoutTariffs);
                // The next row starts the download; the wait ends once FareEngine.tariffs fills.
                labelled(list, AppUtils.getResourceString(R.string.next)).performClick();
                ScreenTests.waitFor(() -> !FareEngine.tariffs.isEmpty());
                assertTrue(texts(list), texts(list).contains("zurich\nTaxi Zurich"));
                assertEquals(1, FareEngine.tariffs.size());
                tarifdata downloaded = (tarifdata) FareEngine.tariffs.get(0);
                assertEquals("Zurich", downloaded.area_desc);
                assertEquals(6.0, downloaded.area_startingcharge, 0);
                // kept for the meter's next start
                assertEquals(1, FareEngine.readCachedTariffs().size());
                // The tariff request is the last one the backend saw, and it carries a UDID
                // parameter.
                assertTrue(backend.requests.toString(), backend.requests.get(backend.requests.size() - 1).startsWith("/tariffsA41.php?UDID="));
            }
        }
    }
}
