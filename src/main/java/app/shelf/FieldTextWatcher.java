/*
 * Text watcher that, after each edit of the field it is attached to, passes the name field, error
 * view, activity and URL field to ShelfUtilKt.updateLinkStatus so the link status is recomputed;
 * the before-change and on-change callbacks do nothing.
 */
package app.shelf;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import io.github.xtratter.appshelf.MainActivity;

public final class FieldTextWatcher implements TextWatcher {
    public final TextView errorView;
    public final EditText nameField;
    public final EditText urlField;
    public final MainActivity activity;

    @Override
    public final void afterTextChanged(Editable s) {
        EditText nameField = this.nameField;
        TextView errorView = this.errorView;
        EditText urlField = this.urlField;
        ShelfUtilKt.updateLinkStatus(nameField, errorView, activity, urlField);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Parameters come in the order updateLinkStatus takes them: name field, error view, activity,
     * URL field.
     */
    public FieldTextWatcher(EditText nameField, TextView errorView, MainActivity activity, EditText urlField) {
        this.nameField = nameField;
        this.errorView = errorView;
        this.activity = activity;
        this.urlField = urlField;
    }
}
