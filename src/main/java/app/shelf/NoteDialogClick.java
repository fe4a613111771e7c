/*
 * When clicked, replaces one dialog with a note editor for an app. It dismisses the first dialog
 * and builds a layout with a title, the app's label and a multi-line input prefilled with the
 * stored note. It then shows a new AlertDialog with Save and Cancel buttons, plus Delete when a
 * note exists. Every button listener receives the same ShowDetailsTask, built from the activity,
 * row and query. After showing the dialog it styles it, focuses the input with the cursor at the
 * end and asks for the soft keyboard.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync.CardDrawable;
import app.sync.Palette;
import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

public final class NoteDialogClick
implements View.OnClickListener {

    public final android.app.AlertDialog dialog;

    public final MainActivity activity;

    public final AppInfo item;

    public final AppRow row;

    public final String query;

    public NoteDialogClick(
        android.app.AlertDialog dialog,
        MainActivity activity,
        AppInfo item,
        AppRow row,
        String query
    ) {
        this.dialog = dialog;
        this.activity = activity;
        this.item = item;
        this.row = row;
        this.query = query;
    }

    @Override
    public final void onClick(
        View view
    ) {
        // The first dialog is dismissed before the editor is built, so the two are never shown
        // together.
        this.dialog.dismiss();
        final AppInfo item = this.item;
        final AppRow row = this.row;
        final String query = this.query;
        // Built once and passed to all three button listeners; ShowDetailsTask mode 0 is used.
        ShowDetailsTask action = new ShowDetailsTask(
            this.activity,
            row,
            query,
            0
        );
        Intrinsics.checkNotNullParameter(this.activity, "a");
        final String pkg = item.packageName;
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        final String label = item.label;
        Intrinsics.checkNotNullParameter(label, "label");
        final MainActivity a = this.activity;
        final float density = a.getResources()
            .getDisplayMetrics().density;
        final NoteStore notes = NoteStore.instance;
        // An empty string means no note; the stored value sets both the prefilled text and whether
        // Delete is offered below.
        final String current = notes.getNote(a, pkg);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        // 22 dp on the top and sides but 4 dp at the bottom, e.g. 66 px and 12 px at density 3.
        int pad = (int) (22.0f * density);
        root.setPadding(
            pad,
            pad,
            pad,
            (int) (4.0f * density)
        );
        TextView title = new TextView(a);
        title.setText(R.string.note_section);
        title.setTextSize(20.0f);
        title.setTypeface(Palette.mediumTypeface);
        title.setTextColor(Palette.textColor);
        root.addView(title);
        TextView sub = new TextView(a);
        sub.setText(label);
        sub.setTextSize(13.5f);
        sub.setTextColor(Palette.secondaryTextColor);
        sub.setPadding(
            0,
            (int) (2.0f * density),
            0,
            (int) (12.0f * density)
        );
        root.addView(sub);
        EditText editNote = new EditText(a);
        editNote.setText(current);
        editNote.setHint(R.string.note_hint);
        editNote.setHintTextColor(Palette.hintColor);
        editNote.setTextColor(Palette.textColor);
        editNote.setTextSize(15.0f);
        // Text is capitalised by sentence and may span lines; the box shows 3 to 8 lines, with
        // text starting at the top.
        editNote.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editNote.setMinLines(3);
        editNote.setMaxLines(8);
        editNote.setGravity(Gravity.TOP);
        int bgColorAlpha16 = Palette.withAlphaByte(
            16
        );
        editNote.setBackground(
            new CardDrawable(
                16.0f,
                bgColorAlpha16,
                8,
                a
            )
        );
        int hPad = (int) (14.0f * density);
        int vPad = (int) (10.0f * density);
        editNote.setPadding(
            hPad,
            vPad,
            hPad,
            vPad
        );
        root.addView(editNote);
        // Save receives the EditText itself rather than its current text, so the note is read from
        // the field by DialogActionListener2 mode 1 when the button is pressed.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
            a
        ).setView(root)
            .setPositiveButton(
                R.string.dav_save,
                new DialogActionListener2(
                    a,
                    pkg,
                    editNote,
                    action,
                    1
                )
            )
            .setNegativeButton(
                android.R.string.cancel,
                new CancelClick(
                    4,
                    action
                )
            );
        // Deleting is only offered when a note already exists.
        if (current.length() > 0) {
            builder.setNeutralButton(
                R.string.lk_delete,
                new DialogActionHandler(
                    a,
                    pkg,
                    action
                )
            );
        }
        // styleDialog runs after show, once the dialog's window and buttons exist.
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
        UpdateManager.styleDialog(dialog);
        editNote.requestFocus();
        // Puts the cursor after the existing note, so typing continues from its end.
        editNote.setSelection(
            editNote.getText().length()
        );
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // Requests the keyboard together with the dialog; this step is skipped if the dialog
            // has no window.
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}
