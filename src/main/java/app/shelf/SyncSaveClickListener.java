/*
 * Save handler for the sync settings dialog. It acts only while not busy and when the DAV form
 * validates. A repeating schedule with no stored server URL is refused with a warning. Otherwise
 * it re-anchors an every-N schedule that is new or changed and writes the schedule to the account
 * preferences. It then stores the Wi-Fi-only and notify choices, asks for the notification
 * permission when needed, schedules a sync, closes the dialog and refreshes the activity's sync
 * status.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.sync.Palette;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

public final class SyncSaveClickListener implements View.OnClickListener {
    public final Account account;
    public final AlertDialog dialog;
    public final Ref.IntRef jobRef;
    public final EditText serverInput;
    public final EditText userInput;
    public final EditText passwordInput;
    public final EditText folderInput;
    public final RepeatPicker picker;
    public final Ref.BooleanRef busy;
    public final MainActivity activity;
    public final TextView statusView;

    public SyncSaveClickListener(Ref.BooleanRef busy, RepeatPicker repeatPicker, Account account, TextView statusView, MainActivity mainActivity, AlertDialog alertDialog, EditText serverInput, EditText userInput, EditText passwordInput, EditText folderInput, Ref.IntRef jobRef) {
        this.busy = busy;
        this.picker = repeatPicker;
        this.account = account;
        this.statusView = statusView;
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.serverInput = serverInput;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.folderInput = folderInput;
        this.jobRef = jobRef;
    }

    @Override
    public final void onClick(View view) {
        // While the busy flag is set, the click is dropped with no feedback.
        if (!this.busy.element) {
            EditText serverInput = this.serverInput;
            TextView statusView = this.statusView;
            Account account = this.account;
            if (ShelfUtilKt.validateDavForm(serverInput, statusView, account, this.userInput, this.passwordInput, this.folderInput, this.jobRef)) {
                RepeatPicker repeatPicker = this.picker;
                // Any mode other than OFF needs a stored server URL. Without one, the warning
                // below is shown and nothing is saved.
                if (repeatPicker.repeat.repeat == RepeatMode.OFF || account.getServerUrl().length() != 0) {
                    Schedule saved = repeatPicker.settings.getSyncSchedule();
                    Schedule edited = repeatPicker.repeat;
                    RepeatMode editedMode = edited.repeat;
                    RepeatMode everyN = RepeatMode.EVERY_N;
                    // The anchor is recomputed only when every-N is chosen and the saved schedule
                    // differs in mode, interval, hour or minute, or has no positive anchor. For
                    // example, saved every 2 at 03:00 and edited every 3 at 03:00 re-anchors.
                    // Identical settings with an anchor above 0 keep the old anchor, so the cycle
                    // does not shift.
                    if (editedMode == everyN && (saved.repeat != everyN || saved.every != edited.every || saved.hour != edited.hour || saved.minute != edited.minute || saved.anchor <= 0)) {
                        repeatPicker.repeat = Schedule.anchorToNext(edited, System.currentTimeMillis());
                    }
                    Schedule chosen = repeatPicker.repeat;
                    // The schedule is stored under the keys sync_repeat, sync_days, sync_every,
                    // sync_hour, sync_minute and sync_anchor. The mode is written by its enum
                    // name, so the stored value depends on the constant's name.
                    account.prefs.edit().putString("sync_repeat", chosen.repeat.name()).putInt("sync_days", chosen.days).putInt("sync_every", chosen.every).putInt("sync_hour", chosen.hour).putInt("sync_minute", chosen.minute).putLong("sync_anchor", chosen.anchor).apply();
                    CompoundButton wifiBox = repeatPicker.wifiBox;
                    // wifiBox and notifyBox must both be set. If either is null, Kotlin's
                    // uninitialized-property exception is thrown after the schedule has already
                    // been saved.
                    if (wifiBox != null) {
                        account.setWifiOnly(wifiBox.isChecked());
                        CompoundButton notifyBox = repeatPicker.notifyBox;
                        if (notifyBox != null) {
                            account.setNotifyOnSync(notifyBox.isChecked());
                            if (account.getNotifyOnSync()) {
                                MainActivity mainActivity = this.activity;
                                // From API 33 (TIRAMISU), posting notifications needs the
                                // POST_NOTIFICATIONS runtime permission, so it is requested when
                                // missing. The request does not wait for an answer.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                                    mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 8);
                                }
                            }
                            // The sync is scheduled even while the permission request is pending
                            // or after it is denied.
                            UpdateManager.instance.scheduleSyncNow(this.activity);
                            this.dialog.dismiss();
                            MainActivity mainActivity = this.activity;
                            // updateSyncStatus is skipped on a destroyed activity.
                            if (!mainActivity.isDestroyed()) {
                                mainActivity.updateSyncStatus();
                                return;
                            }
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("notify");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("wifi");
                    throw null;
                }
                // Reached when a repeating mode has no server URL. The dialog stays open with the
                // warning.
                this.statusView.setTextColor(Palette.warningColor);
                this.statusView.setText(R.string.dav_no_server);
            }
        }
    }
}
