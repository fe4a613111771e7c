/*
 * Handles the save button of a link editor. It validates the entered URL and label, then either
 * replaces the link being edited or appends a new one, writes the list through NoteStore, closes
 * the dialog and runs onSaved. On invalid input it only shows a warning in errorView and leaves
 * the dialog open.
 */
package app.shelf;

import kotlin.text.StringsKt;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.sync.Palette;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SaveLinkClickListener implements View.OnClickListener {
    public final EditText urlField;
    public final TextView errorView;
    public final EditText labelField;
    public final MainActivity activity;
    public final String packageName;
    /**
     * The link being edited, or null when a new link is being added.
     */
    public final Link original;
    public final AlertDialog dialog;
    public final ShowDetailsTask onSaved;

    public SaveLinkClickListener(EditText urlField, TextView errorView, EditText labelField, MainActivity activity, String packageName, Link original, AlertDialog dialog, ShowDetailsTask onSaved) {
        this.urlField = urlField;
        this.errorView = errorView;
        this.labelField = labelField;
        this.activity = activity;
        this.packageName = packageName;
        this.original = original;
        this.dialog = dialog;
        this.onSaved = onSaved;
    }

    @Override
    public final void onClick(View view) {
        // Both fields are trimmed before the checks, so surrounding spaces neither fail the URL
        // test nor get stored.
        String url = StringsKt.trim(this.urlField.getText().toString()).toString();
        if (!ShelfUtilKt.isHttpUrl(url)) {
            this.errorView.setTextColor(Palette.warningColor);
            this.errorView.setText(R.string.lk_need_url);
        } else if (ShelfUtilKt.isHttpUrl(StringsKt.trim(this.labelField.getText().toString()).toString())) {
            this.errorView.setTextColor(Palette.warningColor);
            this.errorView.setText(R.string.lk_label_is_url);
        } else {
            Link link = new Link(url, StringsKt.trim(this.labelField.getText().toString()).toString());
            NoteStore noteStore = NoteStore.instance;
            MainActivity activity = this.activity;
            String packageName = this.packageName;
            List stored = noteStore.loadLinks(activity, packageName);
            ArrayList links = new ArrayList(stored);
            Link original = this.original;
            // indexOf uses Link.equals, so the original is found only if the stored list still
            // holds a link with the same url and label. Otherwise the edit is treated as a new
            // link and goes through the duplicate check below.
            int index = original != null ? links.indexOf(original) : -1;
            if (index >= 0) {
                links.set(index, link);
            } else {
                // A new link whose URL is already stored is not added again
                boolean duplicate = false;
                if (!links.isEmpty()) {
                    Iterator it = links.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (ShelfUtilKt.sameUrl(((Link) it.next()).url, url)) {
                            duplicate = true;
                            break;
                        }
                    }
                }
                // A skipped duplicate still saves the list unchanged, closes the dialog and runs
                // onSaved.
                if (!duplicate) {
                    links.add(link);
                }
            }
            noteStore.saveLinks(activity, packageName, links);
            this.dialog.dismiss();
            this.onSaved.invoke();
        }
    }
}
