/*
 * One click listener class serves two kinds of rows, and the constructor used fixes the mode. Mode
 * 0 shows or hides a collapsible section, updates its header through ShelfUtilKt.setSectionHeader
 * and plays a tick haptic. Mode 1 flips one weekday in a RepeatPicker's draft schedule, recolours
 * the day views and runs the picker's refresh callback.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync.HapticKind;
import app.sync.Haptics;
import io.github.xtratter.appshelf.MainActivity;

import java.util.ArrayList;

public final class RowClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Holds the section layout in mode 0 and the RepeatPicker in mode 1. extra holds the header
     * TextView, or the list passed to RepeatPicker.updateDayColors.
     */
    public final Object target;
    public final Object extra;
    public final MainActivity activity;
    public final int index;

    public RowClickListener(int index, LinearLayout linearLayout, TextView textView, MainActivity mainActivity) {
        this.mode = 0;
        this.target = linearLayout;
        this.extra = textView;
        this.activity = mainActivity;
        this.index = index;
    }

    public RowClickListener(RepeatPicker repeatPicker, int index, ArrayList arrayList, MainActivity mainActivity) {
        this.mode = 1;
        this.target = repeatPicker;
        this.index = index;
        this.extra = arrayList;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        MainActivity mainActivity = this.activity;
        Object extra = this.extra;
        int index = this.index;
        Object target = this.target;
        switch (mode) {
            case 0:
                LinearLayout section = (LinearLayout) target;
                // Anything not visible, INVISIBLE included, becomes visible.
                section.setVisibility(section.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                ShelfUtilKt.setSectionHeader(index, section, (TextView) extra, mainActivity);
                Haptics.performFeedback(HapticKind.TICK);
                return;
            default:
                RepeatPicker repeatPicker = (RepeatPicker) target;
                Schedule schedule = repeatPicker.repeat;
                // Toggle the bit of the clicked weekday
                repeatPicker.repeat = Schedule.copyWith(schedule, null, 0, 0, schedule.days ^ (1 << (index - 1)), 0, 0, 55);
                RepeatPicker.updateDayColors((ArrayList) extra, repeatPicker, mainActivity);
                ScheduleViewUpdater scheduleViewUpdater = repeatPicker.refresh;
                // refresh is a late-initialised property; a click before it is set throws instead
                // of skipping the update.
                if (scheduleViewUpdater != null) {
                    scheduleViewUpdater.invoke();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("refresh");
                    throw null;
                }
        }
    }
}
