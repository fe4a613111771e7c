/*
 * Refreshes the schedule editor's views from a RepeatPicker's draft schedule. RowClickListener
 * runs it as the picker's refresh callback after a weekday toggle. The weekday row shows only for
 * WEEKDAYS and the interval row only for EVERY_N; the detail row and the wifi and notify boxes
 * show unless repeat is OFF. It then writes the interval text, the time and a preview of the next
 * run.
 */
package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ScheduleViewUpdater implements Function0 {
    public final RepeatPicker state;
    public final LinearLayout weekdayRow;
    public final LinearLayout everyRow;
    public final LinearLayout detailRow;
    public final TextView everyText;
    public final MainActivity activity;
    public final TextView timeText;
    public final TextView nextText;

    public ScheduleViewUpdater(RepeatPicker repeatPicker, LinearLayout weekdayRow, LinearLayout everyRow, LinearLayout detailRow, TextView everyText, MainActivity activity, TextView timeText, TextView nextText) {
        this.state = repeatPicker;
        this.weekdayRow = weekdayRow;
        this.everyRow = everyRow;
        this.detailRow = detailRow;
        this.everyText = everyText;
        this.activity = activity;
        this.timeText = timeText;
        this.nextText = nextText;
    }

    @Override
    public final Object invoke() {
        int visibility;
        String nextRun;
        RepeatPicker repeatPicker = this.state;
        boolean everyN = false;
        if (repeatPicker.repeat.repeat == RepeatMode.WEEKDAYS) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        this.weekdayRow.setVisibility(visibility);
        LinearLayout everyRow = this.everyRow;
        if (repeatPicker.repeat.repeat == RepeatMode.EVERY_N) {
            everyN = true;
        }
        everyRow.setVisibility(everyN ? View.VISIBLE : View.GONE);
        LinearLayout detailRow = this.detailRow;
        if (repeatPicker.repeat.repeat != RepeatMode.OFF) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        detailRow.setVisibility(visibility);
        // wifiBox and notifyBox are late-initialised. If either is unset, the method throws after
        // the row visibilities have already changed but before any text is written.
        View wifiBox = repeatPicker.wifiBox;
        if (wifiBox != null) {
            wifiBox.setVisibility(detailRow.getVisibility());
            View notifyBox = repeatPicker.notifyBox;
            if (notifyBox != null) {
                notifyBox.setVisibility(detailRow.getVisibility());
                MainActivity activity = this.activity;
                // every serves both as the plural selector and as the number shown.
                String quantityString = activity.getResources().getQuantityString(R.plurals.every_days, repeatPicker.repeat.every, Integer.valueOf(repeatPicker.repeat.every));
                this.everyText.setText(quantityString);
                // For example, hour 7 and minute 5 show as 07:05; Locale.ROOT keeps the digits
                // ASCII.
                this.timeText.setText(String.format(Locale.ROOT, "%02d:%02d", repeatPicker.repeat.hour, repeatPicker.repeat.minute));
                Schedule schedule = repeatPicker.repeat;
                Schedule saved = repeatPicker.settings.getSyncSchedule();
                // When the draft is EVERY_N and the saved schedule differs in mode, interval or
                // time, or has no positive anchor, the preview uses a copy anchored to the next
                // occurrence of the time from now. Otherwise the draft's own anchor is kept.
                // repeatPicker.repeat itself is left unchanged.
                if (schedule.repeat == RepeatMode.EVERY_N && (saved.repeat != RepeatMode.EVERY_N || saved.every != schedule.every || saved.hour != schedule.hour || saved.minute != schedule.minute || saved.anchor <= 0)) {
                    schedule = Schedule.anchorToNext(schedule, System.currentTimeMillis());
                }
                Long nextRunAfter = schedule.nextRunAfter(System.currentTimeMillis(), TimeZone.getDefault());
                TextView nextView = this.nextText;
                // OFF is checked first, so it shows its own text. For any other mode a null result
                // means no run can be found, for example WEEKDAYS with no days set.
                if (repeatPicker.repeat.repeat == RepeatMode.OFF) {
                    nextRun = activity.getString(R.string.dav_sched_off);
                } else if (nextRunAfter == null) {
                    nextRun = activity.getString(R.string.dav_no_days);
                } else {
                    nextRun = activity.getString(R.string.dav_next, repeatPicker.dateFormat.format(new Date(nextRunAfter.longValue())));
                }
                nextView.setText(nextRun);
                return Unit.INSTANCE;
            }
            Intrinsics.throwUninitializedPropertyAccessException("notify");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("wifi");
        throw null;
    }
}
