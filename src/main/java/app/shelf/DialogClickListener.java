/*
 * Handles clicks in three modes that share a dialog and the activity. Mode 0 checks the account
 * for a backup destination: with one, it dismisses the dialog and shows the connecting dialog;
 * without one, it shows a warning in the given TextView. Mode 1 treats the target as a
 * ThemePreference and applies it only if it differs from the current theme. Every other mode
 * treats the target as a Switch and toggles it. Modes other than 0 tick the haptics, recreate the
 * activity through ActionRunner2 and rebuild the theme picker in the same layout.
 */
package app.shelf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.sync.HapticKind;
import app.sync.Haptics;
import app.sync.Palette;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

public final class DialogClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final View view;
    public final AlertDialog dialog;
    public final MainActivity activity;

    /**
     * Always mode 0: the target is the Account and the view is the TextView used for the warning.
     */
    public DialogClickListener(Account account, TextView textView, AlertDialog alertDialog, MainActivity mainActivity) {
        this.mode = 0;
        this.target = account;
        this.view = textView;
        this.dialog = alertDialog;
        this.activity = mainActivity;
    }

    /**
     * The mode is given by the caller, and the target must be a ThemePreference for mode 1 or a
     * Switch for any other mode.
     */
    public DialogClickListener(Object target, MainActivity mainActivity, AlertDialog alertDialog, LinearLayout linearLayout, int mode) {
        this.mode = mode;
        this.target = target;
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.view = linearLayout;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog alertDialog = this.dialog;
        MainActivity mainActivity = this.activity;
        Object target = this.target;
        View content = this.view;
        switch (this.mode) {
            case 0:
                // Without a destination the dialog stays open, so the warning is shown in place.
                if (ApkBackupStore.findDestination((Account) target) != null) {
                    alertDialog.dismiss();
                    ShelfUtilKt.showConnectingDialog(mainActivity);
                    return;
                } else {
                    ((TextView) content).setTextColor(Palette.warningColor);
                    ((TextView) content).setText(R.string.bk_no_dest);
                    return;
                }
            case 1:
                ThemePreference current = mainActivity.getAccount().getTheme();
                ThemePreference picked = (ThemePreference) target;
                // Tapping the theme that is already active does nothing: no haptic, no recreate
                // and no rebuild.
                if (picked != current) {
                    Haptics.performFeedback(HapticKind.TICK);
                    ShelfUtilKt.recreateWithTheme(mainActivity, new ActionRunner2(mainActivity, picked, 1));
                    ShelfUtilKt.showThemePicker(alertDialog, (LinearLayout) content, mainActivity);
                    return;
                }
                return;
            default:
                ((Switch) target).setChecked(!((Switch) target).isChecked());
                Haptics.performFeedback(HapticKind.TICK);
                ShelfUtilKt.recreateWithTheme(mainActivity, new ActionRunner2(mainActivity, (Switch) target, 2));
                ShelfUtilKt.showThemePicker(alertDialog, (LinearLayout) content, mainActivity);
                return;
        }
    }
}
