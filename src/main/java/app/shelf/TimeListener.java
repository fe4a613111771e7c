/*
 * Applies a time chosen in a TimePickerDialog to a RepeatPicker. It replaces the picker's repeat
 * schedule with a copy holding the new hour and minute, then runs the picker's refresh updater.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public final class TimeListener implements TimePickerDialog.OnTimeSetListener {
    public final RepeatPicker picker;

    public TimeListener(RepeatPicker repeatPicker) {
        this.picker = repeatPicker;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        RepeatPicker repeatPicker = this.picker;
        repeatPicker.repeat = Schedule.copyWith(repeatPicker.repeat, null, hourOfDay, minute, 0, 0, 0L, 57);
        ScheduleViewUpdater scheduleViewUpdater = repeatPicker.refresh;
        // refresh must be assigned before a time can be set; if it is still null, Kotlin's
        // uninitialized-property exception is thrown.
        if (scheduleViewUpdater != null) {
            scheduleViewUpdater.invoke();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("refresh");
            throw null;
        }
    }
}
