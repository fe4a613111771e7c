/*
 * Checks Schedule's next-run rules against hand-computed Berlin wall-clock times built with at(),
 * so results compare as exact epoch milliseconds. It covers weekday masks, daily runs, every-N-day
 * periods across a clock change, and re-anchoring.
 */
package io.github.xtratter.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.shelf.RepeatMode;
import app.shelf.Schedule;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** The schedule rules the alarm and the server dialog's next-run text rest on. */
public class ScheduleTest {
    private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(BERLIN);
        // clear() drops the current seconds and milliseconds that getInstance carries, so the
        // values are exact. Months are 1-based here, hence month - 1.
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void dailyAndWeekdayRunsComeStrictlyAfterTheGivenTimeOnAChosenDay() {
        long wednesdayNoon = at(2024, 3, 13, 12, 0);
        // Each day is bit (Calendar day - 1): MONDAY 2 and WEDNESDAY 4 give 2 | 8 = 10. The mask 1
        // below is Sunday alone, and 127 is all seven days.
        int mondayAndWednesday = (1 << (Calendar.MONDAY - 1)) | (1 << (Calendar.WEDNESDAY - 1));
        assertEquals(Long.valueOf(at(2024, 3, 13, 15, 0)), new Schedule(RepeatMode.WEEKDAYS, 15, 0, mondayAndWednesday, 1, 0L).nextRunAfter(wednesdayNoon, BERLIN));
        // 9:30 has already passed on Wednesday, so the run is Monday the 18th. At exactly 12:00,
        // strictly-after also moves the run to Monday.
        assertEquals(Long.valueOf(at(2024, 3, 18, 9, 30)), new Schedule(RepeatMode.WEEKDAYS, 9, 30, mondayAndWednesday, 1, 0L).nextRunAfter(wednesdayNoon, BERLIN));
        assertEquals(Long.valueOf(at(2024, 3, 18, 12, 0)), new Schedule(RepeatMode.WEEKDAYS, 12, 0, mondayAndWednesday, 1, 0L).nextRunAfter(wednesdayNoon, BERLIN));
        assertEquals(Long.valueOf(at(2024, 3, 17, 9, 30)), new Schedule(RepeatMode.WEEKDAYS, 9, 30, 1, 1, 0L).nextRunAfter(wednesdayNoon, BERLIN));
        assertEquals(Long.valueOf(at(2024, 3, 14, 9, 30)), new Schedule(RepeatMode.DAILY, 9, 30, 0, 1, 0L).nextRunAfter(wednesdayNoon, BERLIN));
        // With no chosen day, or with mode OFF whatever the mask, the result is null.
        assertNull(new Schedule(RepeatMode.WEEKDAYS, 9, 30, 0, 1, 0L).nextRunAfter(wednesdayNoon, BERLIN));
        assertNull(new Schedule(RepeatMode.OFF, 9, 30, 127, 1, 0L).nextRunAfter(wednesdayNoon, BERLIN));
    }

    @Test
    public void everyNDaysCountsWholePeriodsFromTheAnchorAtTheSameClockTimeAcrossDaylightSaving() {
        Schedule everyThree = new Schedule(RepeatMode.EVERY_N, 8, 0, 0, 3, at(2024, 3, 20, 8, 0));
        // Mar 20, 23, 26, 29, Apr 1, Apr 4: the clocks moved on Mar 31.
        assertEquals(Long.valueOf(at(2024, 4, 4, 8, 0)), everyThree.nextRunAfter(at(2024, 4, 2, 12, 0), BERLIN));
        // A query exactly at a run time (Apr 1) skips to the next period. A query before the
        // anchor gets the anchor itself.
        assertEquals(Long.valueOf(at(2024, 4, 4, 8, 0)), everyThree.nextRunAfter(at(2024, 4, 1, 8, 0), BERLIN));
        assertEquals(Long.valueOf(at(2024, 3, 20, 8, 0)), everyThree.nextRunAfter(at(2024, 3, 1, 12, 0), BERLIN));
    }

    @Test
    public void anchoringToNextPutsTheFirstRunAtTheNextOccurrenceOfTheTime() {
        // anchorToNext is given no zone, so the default is pinned to Berlin to match at(), and it
        // is restored afterwards.
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(BERLIN);
        try {
            long tuesdayNoon = at(2024, 4, 2, 12, 0);
            Schedule anchored = Schedule.anchorToNext(new Schedule(RepeatMode.EVERY_N, 8, 0, 0, 5, at(2024, 1, 1, 8, 0)), tuesdayNoon);
            // Only the anchor changes, to the next 08:00 after Tuesday noon (Apr 3). The next run
            // after that is five days on, Apr 8.
            assertEquals(new Schedule(RepeatMode.EVERY_N, 8, 0, 0, 5, at(2024, 4, 3, 8, 0)), anchored);
            assertEquals(Long.valueOf(at(2024, 4, 3, 8, 0)), anchored.nextRunAfter(tuesdayNoon, BERLIN));
            assertEquals(Long.valueOf(at(2024, 4, 8, 8, 0)), anchored.nextRunAfter(at(2024, 4, 3, 8, 0), BERLIN));
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
