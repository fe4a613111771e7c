package app.shelf;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;


import java.util.Calendar;
import java.util.TimeZone;

/**
 * Immutable schedule. Bit n of days stands for Calendar day-of-week n+1, so bit 0 is Sunday and
 * 127 means all seven days.
 */
public final class Schedule {
    public final RepeatMode repeat;
    public final int hour;
    public final int minute;
    public final int days;
    public final int every;
    public final long anchor;

    public Schedule(RepeatMode repeatMode, int i, int i2, int i3, int i4, long j) {
        Intrinsics.checkNotNullParameter(repeatMode, "repeat");
        this.repeat = repeatMode;
        this.hour = i;
        this.minute = i2;
        this.days = i3;
        this.every = i4;
        this.anchor = j;
    }

    // Each set bit of the mask keeps the matching field of the given schedule
    public static Schedule copyWith(Schedule repeatPicker, RepeatMode repeatMode, int i, int i2, int i3, int i4, long j, int i5) {
        RepeatMode repeatMode2;
        int i6;
        long j2;
        if ((i5 & 1) != 0) {
            repeatMode2 = repeatPicker.repeat;
        } else {
            repeatMode2 = repeatMode;
        }
        if ((i5 & 2) != 0) {
            i6 = repeatPicker.hour;
        } else {
            i6 = i;
        }
        if ((i5 & 4) != 0) {
            i2 = repeatPicker.minute;
        }
        if ((i5 & 8) != 0) {
            i3 = repeatPicker.days;
        }
        if ((i5 & 16) != 0) {
            i4 = repeatPicker.every;
        }
        if ((i5 & 32) != 0) {
            j2 = repeatPicker.anchor;
        } else {
            j2 = j;
        }
        repeatPicker.getClass();
        Intrinsics.checkNotNullParameter(repeatMode2, "repeat");
        return new Schedule(repeatMode2, i6, i2, i3, i4, j2);
    }

    // Sets the schedule's time of day with zero seconds and milliseconds
    public static final void applyTimeOfDay(Calendar calendar, Schedule schedule) {
        // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
        calendar.set(11, schedule.hour);
        calendar.set(12, schedule.minute);
        calendar.set(13, 0);
        calendar.set(14, 0);
    }

    /**
     * Returns the first run strictly after j in the given zone, or null. The first RepeatMode
     * ordinal always yields null.
     */
    public final Long nextRunAfter(long j, TimeZone timeZone) {
        Intrinsics.checkNotNullParameter(timeZone, "tz");
        Calendar instance = Calendar.getInstance(timeZone);
        RepeatMode repeatMode = this.repeat;
        int ordinal = repeatMode.ordinal();
        if (ordinal != 0) {
            int i2 = 1;
            if (ordinal != 1 && ordinal != 2) {
                if (ordinal == 3) {
                    int i3 = this.every;
                    // An interval below 1 is treated as 1 day.
                    if (i3 >= 1) {
                        i2 = i3;
                    }
                    // With no positive anchor, counting starts from j itself.
                    instance.setTimeInMillis(this.anchor > 0 ? this.anchor : j);
                    applyTimeOfDay(instance, this);
                    if (instance.getTimeInMillis() <= j) {
                        // Skip whole periods, then step until past the given time
                        instance.add(5, ((int) ((j - instance.getTimeInMillis()) / 86400000L / i2)) * i2);
                        applyTimeOfDay(instance, this);
                        while (instance.getTimeInMillis() <= j) {
                            instance.add(5, i2);
                            applyTimeOfDay(instance, this);
                        }
                    }
                    return Long.valueOf(instance.getTimeInMillis());
                }
                throw new NoWhenBranchMatchedException();
            } else if (repeatMode == RepeatMode.WEEKDAYS && (this.days & 127) == 0) {
                return null;
            } else {
                instance.setTimeInMillis(j);
                applyTimeOfDay(instance, this);
                // Eight steps cover today, if its time is already past, plus one full week.
                for (int i4 = 0; i4 < 8; i4++) {
                    // DAY_OF_WEEK runs 1 to 7, so it maps to days bits 0 to 6.
                    if (instance.getTimeInMillis() > j && (repeatMode == RepeatMode.DAILY || (this.days & (1 << (instance.get(7) - 1))) != 0)) {
                        return Long.valueOf(instance.getTimeInMillis());
                    }
                    instance.add(5, 1);
                    applyTimeOfDay(instance, this);
                }
            }
        }
        return null;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Schedule)) {
            return false;
        }
        Schedule repeatPicker = (Schedule) obj;
        if (this.repeat != repeatPicker.repeat || this.hour != repeatPicker.hour || this.minute != repeatPicker.minute || this.days != repeatPicker.days || this.every != repeatPicker.every || this.anchor != repeatPicker.anchor) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Covers the same six fields as equals, so equal schedules hash alike.
        return Long.hashCode(this.anchor) + ((Integer.hashCode(this.every) + ((Integer.hashCode(this.days) + ((Integer.hashCode(this.minute) + ((Integer.hashCode(this.hour) + (this.repeat.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Schedule(repeat=" + this.repeat + ", hour=" + this.hour + ", minute=" + this.minute + ", days=" + this.days + ", every=" + this.every + ", anchor=" + this.anchor + ")";
    }

    /**
     * Mask 62 swaps in DAILY to find the next occurrence of this time after j. Mask 31 then
     * replaces only the anchor with it. If no time is found, j itself becomes the anchor.
     */
    public static Schedule anchorToNext(Schedule schedule, long j) {
        TimeZone tz = TimeZone.getDefault();
        schedule.getClass();
        Intrinsics.checkNotNullParameter(tz, "tz");
        Long nextRunAfter = Schedule.copyWith(schedule, RepeatMode.DAILY, 0, 0, 0, 0, 0, 62).nextRunAfter(j, tz);
        if (nextRunAfter != null) {
            j = nextRunAfter.longValue();
        }
        return Schedule.copyWith(schedule, null, 0, 0, 0, 0, j, 31);
    }
}
