/*
 * Runs one of five small main-screen actions chosen by kind, each as a no-argument callback that
 * returns Unit. The actions toggle the install-source filter, save the theme or translucency
 * preference, report a sync result, or open a time picker. The payload's type depends on kind and
 * is cast inside each branch, so callers must pair them: 0 with InstallSource, 1 with
 * ThemePreference, 2 with Switch, 3 with SyncResult, and any other value with RepeatPicker.
 */
package app.shelf;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.Switch;
import android.widget.Toast;

import app.sync.HapticKind;
import app.sync.Haptics;
import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ActionRunner2 implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;
    public ActionRunner2(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    /**
     * Fixes kind at 3, so invoke always reads this payload as a SyncResult.
     */
    public ActionRunner2(SyncResult result, MainActivity mainActivity) {
        this.kind = 3;
        this.payload = result;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
    MainActivity activity = this.activity;
     Object payload = this.payload;
        switch (this.kind) {
            case 0:
                // Tapping the source that is already the filter clears it to null; any other
                // source becomes the filter. The comparison is by reference, and the list is
                // rebuilt afterwards to match.
                activity.sourceFilter = activity.sourceFilter == ((InstallSource) payload) ? null : (InstallSource) payload;
                activity.refreshList();
                return Unit.INSTANCE;
            case 1:
                Account account = activity.getAccount();
                String name = ((ThemePreference) payload).name();
                // Throws if the name is null, before anything is written; the value is stored as
                // that name string under the theme key, and apply writes it asynchronously.
                Intrinsics.checkNotNullParameter(name, "v");
                account.prefs.edit().putString("theme", name).apply();
                return Unit.INSTANCE;
            case 2:
                // Stores the switch's checked state as it is when the callback runs.
                activity.getAccount().prefs.edit().putBoolean("translucent", ((Switch) payload).isChecked()).apply();
                return Unit.INSTANCE;
            case 3:
                Haptics.performFeedback(((SyncResult) payload).success ? HapticKind.SUCCESS : HapticKind.ERROR);
                // Success shows the sv_sent text with the message; failure shows the message alone.
                Toast.makeText(activity, ((SyncResult) payload).success ? activity.getString(R.string.sv_sent, ((SyncResult) payload).message) : ((SyncResult) payload).message, Toast.LENGTH_LONG).show();
                // Once the activity is destroyed, only the refresh is skipped; the haptic and the
                // toast above still run.
                if (!activity.isDestroyed()) {
                    activity.refreshUi();
                }
                return Unit.INSTANCE;
            default:
                TimeListener timeListener = new TimeListener((RepeatPicker) payload);
                RepeatPicker repeatPicker = (RepeatPicker) payload;
                // The picker opens at the repeat's stored hour and minute and follows the device's
                // 12- or 24-hour setting; styling is applied after show.
                TimePickerDialog timePickerDialog = new TimePickerDialog(activity, timeListener, repeatPicker.repeat.hour, repeatPicker.repeat.minute, DateFormat.is24HourFormat(activity));
                timePickerDialog.show();
                UpdateManager.styleDialog(timePickerDialog);
                return Unit.INSTANCE;
        }
    }
}
