/*
 * Saves one trip of today into the calendar database, opens the CalendarDaySuisse day screen and
 * checks that the trip's notes are listed. It then presses the PDF button and checks the file name
 * the label shows. Finally it draws the screen once and waits for the PDF to appear in the history
 * folder.
 */
package com.altavo;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.MutableDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** The day calendar of the driver's trips, saved as a PDF and shared. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /** All texts under view. */
    private static String texts(View view) {
        // A TextView ends the search on its branch, and its text is returned with a trailing
        // newline.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void todaysTripIsShownAndTheDayIsSavedAsAPdfToShare() throws Exception {
        MutableDateTime epoch = new MutableDateTime();
        epoch.setDate(0L);
        epoch.setTime(0L);
        // Counts whole days from the epoch date, at midnight, up to now; the count is stored as
        // the entry's title and subtitle.
        String today = "" + Days.daysBetween(epoch, new DateTime()).getDays();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        CalendarEntry trip = new CalendarEntry();
        // a logged-out driver's entry
        trip.setYear(-1);
        trip.setMonth(-1);
        trip.setTitle(today);
        trip.setSubtitle(today);
        trip.setStartTime(start.getTimeInMillis());
        // The entry lasts 45 minutes (45 × 60000 ms), which matches the 10:00 - 10:45 span in its
        // notes.
        trip.setEndTime(start.getTimeInMillis() + 45 * 60000L);
        trip.setColor("T");
        trip.setNotes("#1 Trip 17 10:00 - 10:45");
        trip.setLocation("DISTANCE=12.4");
        AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).calendarDao().saveEntry(trip);
        // the history folder that the app's trips are written to
        new java.io.File(AppUtils.getStorageDir(), AppUtils.historyFolder).mkdirs();

        // visible() attaches the window so the decor view gets a size, because the bitmap created
        // below needs a nonzero width and height.
        try (ActivityController<CalendarDaySuisse> controller = Robolectric.buildActivity(CalendarDaySuisse.class).setup().visible()) {
            CalendarDaySuisse screen = controller.get();
            View root = screen.getWindow().getDecorView();
            // Polls the view texts until the trip is shown, before asserting on them.
            ScreenTests.waitFor(() -> texts(root).contains("Trip 17"));
            // If the assertion fails, its message holds every text found.
            assertTrue(texts(root), texts(root).contains("#1 Trip 17 10:00 - 10:45"));

            screen.printClicked(screen.findViewById(R.id.pdfsaved));
            TextView label = screen.findViewById(R.id.pdfsaved);
            // The label shows the file name in parentheses. Once they are stripped, the name must
            // start with the calendarfileprefix string and an underscore, and end with .pdf.
            String name = label.getText().toString().replaceAll("[()]", "");
            assertTrue(name, name.startsWith(AppUtils.getResourceString(R.string.calendarfileprefix) + "_") && name.endsWith(".pdf"));
            // the file's name shows until the screen is drawn again; then the day is written
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            // The PDF is expected in the history folder created before the screen opened.
            java.io.File pdf = new java.io.File(new java.io.File(AppUtils.getStorageDir(), AppUtils.historyFolder), name);
            ScreenTests.waitFor(pdf::exists);
            assertTrue(pdf.getPath(), pdf.exists());
            // (Robolectric has no PDF renderer: PdfDocument stays closed, so the page and the
            // share that follows it can't be checked here)
        }
    }
}
