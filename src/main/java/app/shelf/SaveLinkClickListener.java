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
    public final Link original;
    public final AlertDialog dialog;
    public final ReleaseActionTask onSaved;

    public SaveLinkClickListener(EditText editText, TextView textView, EditText editText2, MainActivity mainActivity, String str, Link link, AlertDialog alertDialog, ReleaseActionTask releaseActionTask) {
        this.urlField = editText;
        this.errorView = textView;
        this.labelField = editText2;
        this.activity = mainActivity;
        this.packageName = str;
        this.original = link;
        this.dialog = alertDialog;
        this.onSaved = releaseActionTask;
    }

    @Override
    public final void onClick(View view) {
        // The URL is checked first; on any error the dialog stays open and nothing is saved.
        String obj = StringsKt.trim((CharSequence) this.urlField.getText().toString()).toString();
        if (!ShelfUtilKt.isHttpUrl(obj)) {
            this.errorView.setTextColor(Palette.warningColor);
            this.errorView.setText(R.string.lk_need_url);
        } else if (ShelfUtilKt.isHttpUrl(StringsKt.trim((CharSequence) this.labelField.getText().toString()).toString())) {
            this.errorView.setTextColor(Palette.warningColor);
            this.errorView.setText(R.string.lk_label_is_url);
        } else {
            Link link = new Link(obj, StringsKt.trim((CharSequence) this.labelField.getText().toString()).toString());
            NoteStore noteStore = NoteStore.instance;
            MainActivity mainActivity = this.activity;
            String str = this.packageName;
            List loadLinks = noteStore.loadLinks(mainActivity, str);
            // Works on a copy, so the loaded list is never changed before saveLinks.
            ArrayList arrayList = new ArrayList(loadLinks);
            Link link2 = this.original;
            // When editing, the old link is found by value equality and replaced in place, which
            // keeps its position.
            int indexOf = link2 != null ? arrayList.indexOf(link2) : -1;
            // If the old link is gone or no original was given, this counts as a new link.
            if (indexOf >= 0) {
                arrayList.set(indexOf, link);
            } else {
                // A new link whose URL is already stored is not added again
                boolean z = false;
                if (!arrayList.isEmpty()) {
                    Iterator it = arrayList.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (ShelfUtilKt.sameUrl(((Link) it.next()).url, obj)) {
                            z = true;
                            break;
                        }
                    }
                }
                // A dropped duplicate still dismisses the dialog and runs onSaved, as though it
                // had been saved.
                if (!z) {
                    arrayList.add(link);
                }
            }
            noteStore.saveLinks(mainActivity, str, arrayList);
            this.dialog.dismiss();
            this.onSaved.invoke();
        }
    }
}
