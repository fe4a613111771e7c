package app.shelf;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Syncs row visibility and the every, time and next-run texts to the picker's current schedule. It
 * is rerun after each change.
 */
public final class ScheduleViewUpdater implements Function0 {
    public final RepeatPicker state;
    public final LinearLayout weekdayRow;
    public final LinearLayout everyRow;
    public final LinearLayout detailRow;
    public final TextView everyText;
    public final MainActivity activity;
    public final TextView timeText;
    public final TextView nextText;

    public ScheduleViewUpdater(RepeatPicker repeatPicker, LinearLayout linearLayout, LinearLayout linearLayout2, LinearLayout linearLayout3, TextView textView, MainActivity mainActivity, TextView textView2, TextView textView3) {
        this.state = repeatPicker;
        this.weekdayRow = linearLayout;
        this.everyRow = linearLayout2;
        this.detailRow = linearLayout3;
        this.everyText = textView;
        this.activity = mainActivity;
        this.timeText = textView2;
        this.nextText = textView3;
    }

    @Override // Function0
    public final Object invoke() {
        int i;
        String string;
        RepeatPicker repeatPicker = this.state;
        boolean z = false;
        // The weekday row is shown only for WEEKDAYS, and the every row only for EVERY_N.
        if (repeatPicker.repeat.repeat == RepeatMode.WEEKDAYS) {
            i = 0;
        } else {
            i = 8;
        }
        this.weekdayRow.setVisibility(i);
        LinearLayout linearLayout = this.everyRow;
        if (repeatPicker.repeat.repeat == RepeatMode.EVERY_N) {
            z = true;
        }
        linearLayout.setVisibility(z ? 0 : 8);
        LinearLayout linearLayout2 = this.detailRow;
        // The detail row is hidden when OFF. The wifi and notify boxes copy its visibility.
        if (repeatPicker.repeat.repeat != RepeatMode.OFF) {
            i = 0;
        } else {
            i = 8;
        }
        linearLayout2.setVisibility(i);
        // The wifi and notify boxes must be set before the first call, or this throws.
        View view = repeatPicker.wifiBox;
        if (view != null) {
            view.setVisibility(linearLayout2.getVisibility());
            View view2 = repeatPicker.notifyBox;
            if (view2 != null) {
                view2.setVisibility(linearLayout2.getVisibility());
                MainActivity mainActivity = this.activity;
                // The plural form is chosen by the every count itself.
                String quantityString = mainActivity.getResources().getQuantityString(R.plurals.every_days, repeatPicker.repeat.every, Integer.valueOf(repeatPicker.repeat.every));
                this.everyText.setText(quantityString);
                // Locale.ROOT keeps ASCII digits in every locale. Hour 7, minute 5 gives "07:05".
                this.timeText.setText(String.format(Locale.ROOT, "%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(repeatPicker.repeat.hour), Integer.valueOf(repeatPicker.repeat.minute)}, 2)));
                Schedule schedule = repeatPicker.repeat;
                Schedule saved = repeatPicker.settings.getSyncSchedule();
                if (schedule.repeat == RepeatMode.EVERY_N && (saved.repeat != RepeatMode.EVERY_N || saved.every != schedule.every || saved.hour != schedule.hour || saved.minute != schedule.minute || saved.anchor <= 0)) {
                    // Only this preview copy is re-anchored, to the next occurrence of the time
                    // after now. The picker's stored schedule stays unchanged.
                    schedule = Schedule.anchorToNext(schedule, System.currentTimeMillis());
                }
                Long nextRunAfter = schedule.nextRunAfter(System.currentTimeMillis(), TimeZone.getDefault());
                TextView textView = this.nextText;
                if (repeatPicker.repeat.repeat == RepeatMode.OFF) {
                    string = mainActivity.getString(R.string.dav_sched_off);
                } else if (nextRunAfter == null) {
                    string = mainActivity.getString(R.string.dav_no_days);
                } else {
                    string = mainActivity.getString(R.string.dav_next, repeatPicker.dateFormat.format(new Date(nextRunAfter.longValue())));
                }
                textView.setText(string);
                return Unit.INSTANCE;
            }
            Intrinsics.throwUninitializedPropertyAccessException("notify");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("wifi");
        throw null;
    }
}
