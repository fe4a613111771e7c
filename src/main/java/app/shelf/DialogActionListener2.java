/*
 * One dialog button listener that serves three actions, chosen by kind, over four generic slots:
 * removing a link and saving the rest, saving a note, or passing a list of apps, optionally
 * filtered, to a callback. Each branch casts the slots to the types it expects, so callers must
 * fill them to match the kind they pass.
 */
package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import io.github.xtratter.appshelf.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class DialogActionListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public DialogActionListener2(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                NoteStore noteStore = NoteStore.instance;
                MainActivity activity = (MainActivity) this.first;
                String pkg = (String) this.second;
                // Every stored link equal to fourth is dropped. Link.equals compares both url and
                // label, so a link that differs only in its label stays.
                Iterable<Link> links = noteStore.loadLinks(activity, pkg);
                ArrayList remaining = new ArrayList();
                for (Link link : links) {
                    if (!Intrinsics.areEqual(link, this.fourth)) {
                        remaining.add(link);
                    }
                }
                noteStore.saveLinks(activity, pkg, remaining);
                ((ShowDetailsTask) this.third).invoke();
                return;
            case 1:
                NoteStore store = NoteStore.instance;
                // The note is read from the EditText at click time, not when the listener was
                // built.
                String note = ((EditText) this.third).getText().toString();
                store.saveNote((MainActivity) this.first, (String) this.second, note);
                ((ShowDetailsTask) this.fourth).invoke();
                return;
            default:
                boolean exclude = ((CheckBox) this.second).isChecked();
                Iterable<AppInfo> apps = (List) this.third;
                // When the checkbox is ticked, apps found in the fourth list are left out;
                // unticked, the third list is passed on unchanged. For example, with apps [A, B,
                // C] and fourth [B], a ticked box passes [A, C].
                if (exclude) {
                    ArrayList included = new ArrayList();
                    for (AppInfo app : apps) {
                        if (!((List) this.fourth).contains(app)) {
                            included.add(app);
                        }
                    }
                    apps = included;
                }
                ((ActionCallback) this.first).invoke(apps);
                return;
        }
    }
}
