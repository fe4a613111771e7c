/*
 * Click handler for a dialog button that closes the dialog and then runs the given action. Every
 * kind value takes the same path, so kind does not change the behaviour.
 */
package app.shelf;

import android.app.AlertDialog;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class DialogButtonListener implements View.OnClickListener {
    public final int kind;
    public final AlertDialog dialog;
    public final Function0 action;

    public DialogButtonListener(AlertDialog dialog, Function0 action, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog dialog = this.dialog;
        switch (kind) {
            case 0:
                // In every branch the dialog is dismissed before the action is invoked.
                dialog.dismiss();
                action.invoke();
                return;
            case 1:
                dialog.dismiss();
                action.invoke();
                return;
            case 2:
                dialog.dismiss();
                action.invoke();
                return;
            default:
                dialog.dismiss();
                action.invoke();
                return;
        }
    }
}
