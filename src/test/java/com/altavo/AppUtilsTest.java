/*
 * Checks three AppUtils helpers: the weekly timetable of half-hour slots stored as hex, the
 * decoding of encoded route polylines into points, and the closing of an open pause when a session
 * resumes.
 */
package com.altavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void timeTableSlotsAreHalfHoursFromSundayAndAnUnsetTableGivesTheDefault() {
        // Monday (day 1) 08:00-08:29 is slot 48 + 16: the 65th bit, the high bit of hex digit 17
        StringBuilder hex = new StringBuilder("000000000000000000000000000000000000000000000000000000000000000000000000000000000000");
        // Index 16 is the 17th hex digit, and '8' sets its highest bit, which is bit 64 of the
        // expanded string.
        hex.setCharAt(16, '8');
        String bits = AppUtils.hexToBinary(hex.toString());
        // 84 hex digits expand to 336 bits, one for each of the 7 × 48 half-hours of a week, and
        // converting back gives the same hex.
        assertEquals(336, bits.length());
        assertEquals(hex.toString(), AppUtils.binaryToHex(bits));
        // Times are hhmm integers: 800 and 829 fall in the 08:00 slot, and 830 starts the next. On
        // day 0, 800 is slot 16, which is off.
        assertTrue(AppUtils.isScheduleSlotOn(bits, false, 1, 800));
        assertTrue(AppUtils.isScheduleSlotOn(bits, false, 1, 829));
        assertFalse(AppUtils.isScheduleSlotOn(bits, false, 1, 830));
        assertFalse(AppUtils.isScheduleSlotOn(bits, false, 0, 800));
        // An empty table yields the default passed as the second argument.
        assertTrue(AppUtils.isScheduleSlotOn("", true, 1, 800));
        assertFalse(AppUtils.isScheduleSlotOn("", false, 1, 800));
    }

    @Test
    public void encodedRoutesDecodeToTheirPoints() {
        List<PolylineDecoder.Point> points = PolylineDecoder.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        assertEquals(3, points.size());
        assertEquals(38.5, points.get(0).lat, 1e-9);
        assertEquals(-120.2, points.get(0).lng, 1e-9);
        assertEquals(40.7, points.get(1).lat, 1e-9);
        assertEquals(-120.95, points.get(1).lng, 1e-9);
        assertEquals(43.252, points.get(2).lat, 1e-9);
        assertEquals(-126.453, points.get(2).lng, 1e-9);
    }

    @Test
    public void resumingASessionClosesOnlyAnOpenPause() {
        Session session = new Session();
        // Three times mean an open pause, so resuming appends a fourth time, here at least 9000.
        // With four times, the second call leaves the string unchanged.
        session.pauses = "1000;4000;9000;";
        AppUtils.resumeSession(session);
        String[] times = session.pauses.split(";");
        assertEquals(4, times.length);
        assertTrue(Long.parseLong(times[3]) >= 9000);

        String closed = session.pauses;
        AppUtils.resumeSession(session);
        assertEquals(closed, session.pauses);
    }
}
