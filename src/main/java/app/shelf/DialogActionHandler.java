package app.shelf;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import io.github.xtratter.appshelf.MainActivity;
import io.github.xtratter.appshelf.R;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * The three stored objects mean different things per kind; the four-argument constructor puts its
 * second argument in third and its third in second.
 */
public final class DialogActionHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object b = this.third;
        Object c = this.second;
        Object a = this.first;
        switch (kind) {
            case 0:
                NoteStore ns = NoteStore.instance;
                Link link = (Link) b;
                // Button 0 opens the releases page for the link; any other button opens an
                // obtainium add link and passes second along.
                if (which == 0) {
                    NoteStore
                            .open(
                                    (Context) a,
                                    ShelfUtilKt.releasesUrl(link.url),
                                    null);
                } else {
                    NoteStore
                            .open(
                                    (Context) a,
                                    "obtainium://add/"
                                            + StringsKt.trim((CharSequence) link.url).toString(),
                                    ((String) c));
                }
                return;
            case 1:
                // Stores an empty value under the given URL before running the release task.
                NoteStore.instance.saveNote((MainActivity) a, (String) c, "");
                ((ReleaseActionTask) b).invoke();
                return;
            case 2:
                MainActivity activity =
                        (MainActivity) b;
                String remoteName1 = ((FileEntry) CollectionsKt.first((List) a)).name;
                DirectoryListing dir1 = (DirectoryListing) c;
                String srcPath1 = dir1.path;
                // An empty path shows the root label to the user, while the remote path is then
                // just the name, e.g. "a.json" rather than "/a.json".
                String source = srcPath1.length() == 0
                        ? activity.getString(R.string.dav_root_files)
                        : srcPath1;
                String prefix1 = dir1.path;
                String remotePath1 = prefix1.length() == 0
                        ? remoteName1
                        : prefix1
                                + "/"
                                + remoteName1;
                Account client1 = new Account(activity);
                new Thread(new FetchTask(activity, client1, remotePath1, source)).start();
                return;
            default:
                CheckBox encryptToggle = (CheckBox) a;
                Account client2 = (Account) c;
                MainActivity activity2 = (MainActivity) b;
                // When checked, a passphrase is asked for first and the work continues through the
                // callback; otherwise SyncWorker starts at once with null in place of one.
                if (encryptToggle.isChecked()) {
                    ActivityCallback cb2 = new ActivityCallback(activity2, client2, 2);
                    Intrinsics.checkNotNullParameter(activity2, "a");
                    ShelfUtilKt.showPassphraseDialog(activity2, true, cb2);
                } else {
                    new Thread(new BackgroundTask2(activity2, null, client2, 3)).start();
                }
                return;
        }
    }

    /**
     * Fixes kind to 1: first is the activity, second the URL, third the task.
     */
    public DialogActionHandler(MainActivity a, String noteUrl, ReleaseActionTask task) {
        this.kind = 1;
        this.first = a;
        this.second = noteUrl;
        this.third = task;
    }

    public DialogActionHandler(Object a, Object b, Object c, int i) {
        this.kind = i;
        this.first = a;
        this.third = b;
        this.second = c;
    }
}
