/*
 * Handles a click by choosing one of five behaviours from kind and casting target and payload to
 * the types that behaviour needs. Kind 0 closes a dialog and launches the system folder picker.
 * Kinds 1 and 2 run a callback unless a flag or a busy check says to skip it. Kind 3 stores a
 * chosen haptic intensity and posts a delayed follow-up, and any other kind flips a checkbox and
 * reports its new state.
 */
package app.shelf;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import io.github.xtratter.appshelf.MainActivity;

import app.sync.HapticIntensity;
import app.sync.HapticKind;
import app.sync.Haptics;


public final class ClickAction2 implements View.OnClickListener {
    /**
     * Selects the branch in onClick, and the types that target and payload must have depend on it;
     * a mismatched pair fails with ClassCastException only when the view is clicked.
     */
    public final int kind;
    public final Object payload;
    public final Object target;

    public ClickAction2(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        Object payload = this.payload;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                ((AlertDialog) target).dismiss();
                Activity activity = (MainActivity) payload;
                activity.getClass();
                // The chosen tree URI comes back through the activity's onActivityResult under
                // request code 5.
                activity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 5);
                break;
            case 1:
                if (!((Ref.BooleanRef) target).element) {
                    ((Function0) payload).invoke();
                }
                break;
            case 2:
                // busy is called on every click, so the callback runs only while it returns false.
                if (!((Boolean) ((CardBuilder) target).busy.invoke())) {
                    ((Function0) payload).invoke();
                }
                break;
            case 3:
                HapticIntensity chosen = (HapticIntensity) target;
                // The static field is updated even when prefs is null, and then only the saved
                // copy is skipped. When saved, it is stored by enum name under "haptics", and
                // apply writes it asynchronously.
                Haptics.intensity = chosen;
                SharedPreferences sharedPreferences = Haptics.prefs;
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        SharedPreferences.Editor updated = editor.putString("haptics", chosen.name());
                        if (updated != null) {
                            updated.apply();
                        }
                    }
                }
                Haptics.performFeedback(HapticKind.TAP);
                ((MainActivity) payload).handler.postDelayed(new OpenStateRunnable(1), 220L);
                break;
            default:
                CompoundButton button = (CheckBox) target;
                // isChecked is read after the toggle, so the callback gets the new state: a box
                // that was unchecked reports true.
                button.setChecked(!button.isChecked());
                Haptics.performFeedback(HapticKind.TICK);
                Boolean checked = button.isChecked();
                ((ActionCallback) payload).invoke(checked);
                break;
        }
    }
}
