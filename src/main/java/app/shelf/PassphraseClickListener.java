/*
 * Validates a passphrase typed into a dialog; when valid it closes the dialog and passes the
 * phrase to the callback, otherwise it shows the error and leaves the dialog open. In confirming
 * mode the phrase needs at least 6 characters and must equal the confirm field, otherwise it only
 * has to be non-empty.
 */
package app.shelf;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

public final class PassphraseClickListener implements View.OnClickListener {
    /**
     * When true, the minimum length and the match against confirmField are enforced.
     */
    public final boolean confirming;
    public final AlertDialog dialog;
    public final EditText confirmField;
    public final TextView errorView;
    public final Function1 callback;
    public final MainActivity activity;
    public final EditText passphraseField;

    public PassphraseClickListener(EditText passphraseField, boolean confirming, MainActivity activity, EditText confirmField, TextView errorView, AlertDialog dialog, Function1 callback) {
        this.passphraseField = passphraseField;
        this.confirming = confirming;
        this.activity = activity;
        this.confirmField = confirmField;
        this.errorView = errorView;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        String phrase = this.passphraseField.getText().toString();
        boolean confirming = this.confirming;
        String error = null;
        Context context = this.activity;
        // Example: confirming with "abc12", 5 characters, shows the too-short message before any
        // match check.
        if (confirming && phrase.length() < 6) {
            error = context.getString(R.string.st_phrase_short, 6);
        } else if (!confirming || Intrinsics.areEqual(phrase, String.valueOf(this.confirmField != null ? this.confirmField.getText() : null))) {
            // Only matters when not confirming, since a confirming phrase reaching here already
            // has 6 or more characters.
            if (phrase.length() == 0) {
                error = context.getString(R.string.st_phrase_hint);
            }
        } else {
            error = context.getString(R.string.st_phrase_mismatch);
        }
        if (error != null) {
            this.errorView.setText(error);
            return;
        }
        // The dialog is dismissed before the callback, which gets the raw text without trimming.
        this.dialog.dismiss();
        this.callback.invoke(phrase);
    }
}
