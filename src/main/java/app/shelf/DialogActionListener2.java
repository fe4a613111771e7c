package app.shelf;

import kotlin.jvm.internal.Intrinsics;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import io.github.xtratter.appshelf.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * kind selects the branch, and the meaning of the four objects depends on it.
 */
public final class DialogActionListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public DialogActionListener2(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                NoteStore noteStore = NoteStore.instance;
                MainActivity mainActivity = (MainActivity) this.first;
                String str = (String) this.second;
                Iterable<Link> loadLinks = noteStore.loadLinks(mainActivity, str);
                ArrayList arrayList = new ArrayList();
                // Drops every stored link equal to the one in fourth, not only the first match.
                for (Object obj : loadLinks) {
                    if (!Intrinsics.areEqual((Link) obj, (Link) this.fourth)) {
                        arrayList.add(obj);
                    }
                }
                noteStore.saveLinks(mainActivity, str, arrayList);
                ((ReleaseActionTask) this.third).invoke();
                return;
            case 1:
                NoteStore noteStore2 = NoteStore.instance;
                String obj2 = ((EditText) this.third).getText().toString();
                // The note text is saved as typed, with no trimming or empty check here.
                noteStore2.saveNote((MainActivity) this.first, (String) this.second, obj2);
                ((ReleaseActionTask) this.fourth).invoke();
                return;
            default:
                boolean isChecked = ((CheckBox) this.second).isChecked();
                Iterable<AppInfo> iterable = (List) this.third;
                // Checked excludes every app found in the list in fourth; unchecked passes the
                // full list on unchanged.
                if (isChecked) {
                    ArrayList arrayList2 = new ArrayList();
                    for (Object obj3 : iterable) {
                        if (!((List) this.fourth).contains((AppInfo) obj3)) {
                            arrayList2.add(obj3);
                        }
                    }
                    iterable = arrayList2;
                }
                ((ActionCallback) this.first).invoke(iterable);
                return;
        }
    }
}
