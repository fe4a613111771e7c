/*
 * An immutable description of when a repeating job runs: a repeat mode, a time of day, a weekday
 * bit mask, a day interval and an anchor time. nextRunAfter uses Calendar in a given zone to find
 * the next run after a moment. copyWith builds changed copies under a bit mask. anchorToNext sets
 * the anchor to the next occurrence of the time of day. equals, hashCode and toString cover all
 * six fields.
 */
package app.shelf;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import android.text.format.DateUtils;


import java.util.Calendar;
import java.util.TimeZone;

public final class Schedule {
    public final RepeatMode repeat;
    public final int hour;
    public final int minute;
    /**
     * Bit n matches Calendar DAY_OF_WEEK n+1, so bit 0 is SUNDAY and bit 6 is SATURDAY. Only the
     * low seven bits are read.
     */
    public final int days;
    /**
     * Interval in days for the ordinal-3 repeat mode; values below 1 act as 1.
     */
    public final int every;
    /**
     * Epoch milliseconds from which ordinal-3 runs are counted. Zero or less means counting starts
     * from the queried time instead.
     */
    public final long anchor;

    public Schedule(RepeatMode repeat, int hour, int minute, int days, int every, long anchor) {
        Intrinsics.checkNotNullParameter(repeat, "repeat");
        this.repeat = repeat;
        this.hour = hour;
        this.minute = minute;
        this.days = days;
        this.every = every;
        this.anchor = anchor;
    }

    // Each set bit of the mask keeps the matching field of the given schedule
    public static Schedule copyWith(Schedule schedule, RepeatMode repeat, int hour, int minute, int days, int every, long anchor, int mask) {
        // Mask bits: 1 repeat, 2 hour, 4 minute, 8 days, 16 every, 32 anchor. For example, mask 55
        // keeps every field except days.
        RepeatMode newRepeat;
        int newHour;
        long newAnchor;
        if ((mask & 1) != 0) {
            newRepeat = schedule.repeat;
        } else {
            newRepeat = repeat;
        }
        if ((mask & 2) != 0) {
            newHour = schedule.hour;
        } else {
            newHour = hour;
        }
        if ((mask & 4) != 0) {
            minute = schedule.minute;
        }
        if ((mask & 8) != 0) {
            days = schedule.days;
        }
        if ((mask & 16) != 0) {
            every = schedule.every;
        }
        if ((mask & 32) != 0) {
            newAnchor = schedule.anchor;
        } else {
            newAnchor = anchor;
        }
        schedule.getClass();
        Intrinsics.checkNotNullParameter(newRepeat, "repeat");
        return new Schedule(newRepeat, newHour, minute, days, every, newAnchor);
    }

    // Sets the schedule's time of day with zero seconds and milliseconds
    public static final void applyTimeOfDay(Calendar calendar, Schedule schedule) {
        calendar.set(Calendar.HOUR_OF_DAY, schedule.hour);
        calendar.set(Calendar.MINUTE, schedule.minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Returns the first run strictly after millis in the given zone, or null. The first RepeatMode
     * ordinal always yields null.
     */
    public final Long nextRunAfter(long millis, TimeZone timeZone) {
        Intrinsics.checkNotNullParameter(timeZone, "tz");
        Calendar calendar = Calendar.getInstance(timeZone);
        RepeatMode repeatMode = this.repeat;
        int ordinal = repeatMode.ordinal();
        if (ordinal != 0) {
            int step = 1;
            if (ordinal != 1 && ordinal != 2) {
                if (ordinal == 3) {
                    int interval = this.every;
                    if (interval >= 1) {
                        step = interval;
                    }
                    // With no positive anchor, counting starts from millis itself.
                    calendar.setTimeInMillis(this.anchor > 0 ? this.anchor : millis);
                    applyTimeOfDay(calendar, this);
                    // If the anchored time of day is already after millis, it is returned as it
                    // is.
                    if (calendar.getTimeInMillis() <= millis) {
                        // Skip whole periods, then step until past the given time
                        calendar.add(Calendar.DAY_OF_MONTH, ((int) ((millis - calendar.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS / step)) * step);
                        applyTimeOfDay(calendar, this);
                        // The loop stops at the first stepped time strictly after millis, so a run
                        // exactly at millis is never returned.
                        while (calendar.getTimeInMillis() <= millis) {
                            calendar.add(Calendar.DAY_OF_MONTH, step);
                            applyTimeOfDay(calendar, this);
                        }
                    }
                    return Long.valueOf(calendar.getTimeInMillis());
                }
                throw new NoWhenBranchMatchedException();
            } else if (repeatMode == RepeatMode.WEEKDAYS && (this.days & 127) == 0) {
                return null;
            } else {
                calendar.setTimeInMillis(millis);
                applyTimeOfDay(calendar, this);
                // Eight days cover today plus a full week. For example, if only today's bit is set
                // and today's time has passed, the eighth pass returns the same weekday seven days
                // later.
                for (int i = 0; i < 8; i++) {
                    // DAILY accepts any day; otherwise the day's DAY_OF_WEEK bit must also be set
                    // in days.
                    if (calendar.getTimeInMillis() > millis && (repeatMode == RepeatMode.DAILY || (this.days & (1 << (calendar.get(Calendar.DAY_OF_WEEK) - 1))) != 0)) {
                        return Long.valueOf(calendar.getTimeInMillis());
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    applyTimeOfDay(calendar, this);
                }
            }
        }
        return null;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Schedule)) {
            return false;
        }
        Schedule that = (Schedule) other;
        if (this.repeat != that.repeat || this.hour != that.hour || this.minute != that.minute || this.days != that.days || this.every != that.every || this.anchor != that.anchor) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.anchor) + ((Integer.hashCode(this.every) + ((Integer.hashCode(this.days) + ((Integer.hashCode(this.minute) + ((Integer.hashCode(this.hour) + (this.repeat.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Schedule(repeat=" + this.repeat + ", hour=" + this.hour + ", minute=" + this.minute + ", days=" + this.days + ", every=" + this.every + ", anchor=" + this.anchor + ")";
    }

    /**
     * Mask 62 swaps in DAILY to find the next occurrence of this time after millis. Mask 31 then
     * replaces only the anchor with it. If no time is found, millis itself becomes the anchor.
     */
    public static Schedule anchorToNext(Schedule schedule, long millis) {
        TimeZone tz = TimeZone.getDefault();
        schedule.getClass();
        Intrinsics.checkNotNullParameter(tz, "tz");
        Long next = Schedule.copyWith(schedule, RepeatMode.DAILY, 0, 0, 0, 0, 0, 62).nextRunAfter(millis, tz);
        if (next != null) {
            millis = next.longValue();
        }
        // For example, a schedule at 08:00 asked at 09:00 gets the next day's 08:00 as its anchor,
        // with all other fields unchanged.
        return Schedule.copyWith(schedule, null, 0, 0, 0, 0, millis, 31);
    }
}
